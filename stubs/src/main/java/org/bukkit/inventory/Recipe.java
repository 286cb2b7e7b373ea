/* Stand-in for the Paper server API (not the real server): a recipe of the server. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
