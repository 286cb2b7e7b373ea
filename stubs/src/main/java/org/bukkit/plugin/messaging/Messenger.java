/* Stand-in for the Paper server API (not the real server): plug-in message channels, incoming with their listeners and outgoing. */
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<String, Map<Plugin, PluginMessageListener>> incoming = new HashMap<>();
    private final Map<String, Set<Plugin>> outgoing = new HashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Channel names are not checked here, while Bukkit throws for a reserved or malformed
        // channel.
        incoming.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(plugin, listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, c -> new HashSet<>()).add(plugin);
    }

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.getOrDefault(channel, Map.of()).containsKey(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(channel, Set.of()).contains(plugin);
    }

    /** A player's client sent a message on the channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        incoming.getOrDefault(channel, Map.of()).values()
                .forEach(listener -> listener.onPluginMessageReceived(channel, source, message));
    }
}
