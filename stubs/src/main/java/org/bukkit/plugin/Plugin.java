/* Stand-in for the Paper server API (not the real server): a loaded plug-in. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
