/* Stand-in for the Paper server API (not the real server): a vanilla enchantment. */
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment SILK_TOUCH = new Enchantment();

    private Enchantment() {
    }
}
