/* Stand-in for the Paper server API (not the real server): an item's name, lore, glint, enchantments and persistent data. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private PersistentDataContainer data = new PersistentDataContainer();
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private List<Component> lore;
    private Component displayName;
    private Boolean glintOverride;

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A copy of the lore, or null when there is none. */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean glintOverride) {
        this.glintOverride = glintOverride;
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored and true is always returned, while Bukkit refuses a
        // level above the maximum when the flag is false and returns false when nothing changed.
        enchants.put(enchantment, level);
        return true;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new PersistentDataContainer(data);
            copy.enchants = new HashMap<>(enchants);
            copy.lore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && getClass() == meta.getClass() && data.equals(meta.data)
                && enchants.equals(meta.enchants) && Objects.equals(lore, meta.lore)
                && Objects.equals(displayName, meta.displayName) && Objects.equals(glintOverride, meta.glintOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, enchants, lore, displayName, glintOverride);
    }
}
