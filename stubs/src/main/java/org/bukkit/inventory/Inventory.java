/*
 * Stand-in for the Paper server API (not the real server): slots of item stacks. getItem hands out the stack held
 * in the slot, so a change to it reaches the inventory, as the server's mirror stacks do.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    final Component title;
    private final ItemStack[] items;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    /** Slots that addItem fills. */
    protected int getStorageSize() {
        return items.length;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null argument throws NullPointerException here, while Bukkit rejects a null item
            // with IllegalArgumentException.
            ItemStack rest = stacks[i].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < getStorageSize() && rest.getAmount() > 0; slot++) {
                    ItemStack here = items[slot];
                    if (pass == 1 && here == null) {
                        here = rest.clone();
                        here.setAmount(0);
                        items[slot] = here;
                    }
                    if (here != null && here.isSimilar(rest)) {
                        int moved = Math.min(rest.getAmount(), here.getType().getMaxStackSize() - here.getAmount());
                        here.setAmount(here.getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    }
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
