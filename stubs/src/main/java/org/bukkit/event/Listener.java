/* Stand-in for the Paper server API (not the real server): a holder of event handlers. */
package org.bukkit.event;

public interface Listener {
}
