/* Stand-in for the Paper server API (not the real server): receives plug-in messages from a player's client. */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
