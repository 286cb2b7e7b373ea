/* Stand-in for the Paper server API (not the real server): the hand an interaction comes from. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Only the two hands of Bukkit's slots exist here.
     */
    HAND, OFF_HAND
}
