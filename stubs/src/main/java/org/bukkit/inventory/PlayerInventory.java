/* Stand-in for the Paper server API (not the real server): a player's 36 storage slots (slot 0 held), then armour from slot 36 (boots) and the off hand. */
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private static final int BOOTS = 36;

    public PlayerInventory() {
        super(41, null);
    }

    @Override
    protected int getStorageSize() {
        return BOOTS;
    }

    public ItemStack getItemInMainHand() {
        // Always slot 0 here; Bukkit reads whichever hotbar slot the player holds.
        return getItem(0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }
}
