/* Stand-in for the Paper server API (not the real server): whoever runs a command. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    boolean isOp();

    boolean hasPermission(String name);

    void sendMessage(Component message);
}
