/*
 * Echoes plugin messages back to the player who sent them. The server hands each incoming message
 * to onPluginMessageReceived, which resends the same byte array to that player only when it
 * arrived on CHANNEL. The plugin kept from construction is used as the sender.
 */
package com.example.purpur;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Answers a message that a player's client mod sends on dukki:dukki with the same bytes on
 * dukki:dukki, so the mod learns that the server side is there.
 */
public class DukkiListener implements Listener, PluginMessageListener {
    private static final String CHANNEL = "dukki:dukki";
    private final JavaPlugin plugin;

    public DukkiListener(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any other channel get no reply.
        if (CHANNEL.equals(channel)) {
            player.sendPluginMessage(plugin, CHANNEL, message);
        }
    }
}
