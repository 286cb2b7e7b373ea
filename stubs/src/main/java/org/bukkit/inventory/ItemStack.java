/* Stand-in for the Paper server API (not the real server): an item type and amount with its meta; getItemMeta and setItemMeta copy the meta. */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type.isAir() ? null : type.getMaxDurability() > 0 ? new Damageable() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Meta is always stored and true returned here, while Bukkit clears the meta on null and
        // returns false for meta that does not fit the item type.
        this.meta = meta.clone();
        return true;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // Any enchantment at any level is added here; Bukkit's addEnchantment throws
        // IllegalArgumentException when the level is out of range or the enchantment cannot go on
        // the item.
        meta.addEnchant(enchantment, level, true);
    }

    /** Wears the item by amount points. */
    public ItemStack damage(int amount, Entity entity) {
        Damageable damageable = (Damageable) meta;
        damageable.setDamage(damageable.getDamage() + amount);
        return this;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
