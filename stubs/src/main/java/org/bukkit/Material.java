/* Stand-in for the Paper server API (not the real server): the block and item types the plug-in and its tests use. */
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

public enum Material {
    AIR, STONE, COBBLESTONE, BARRIER, DIAMOND_ORE, DIAMOND, DIRT, SAND, GLASS, IRON_ORE, RAW_IRON, IRON_INGOT, COPPER_ORE, RAW_COPPER,
    COPPER_INGOT, BEDROCK, END_PORTAL, END_PORTAL_FRAME, LAVA, WATER, OBSIDIAN, BOOK, ENCHANTED_BOOK, EMERALD,
    FURNACE, LAVA_BUCKET, ENDER_PEARL, IRON_PICKAXE(250), DIAMOND_PICKAXE(1561), DIAMOND_SHOVEL(1561),
    DIAMOND_SWORD(1561), DIAMOND_BOOTS(429);

    private final int maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Blocks that cannot be broken in survival have -1; every other block is given 1 here. */
    public float getHardness() {
        return switch (this) {
            case BEDROCK, BARRIER, END_PORTAL, END_PORTAL_FRAME -> -1;
            default -> 1;
        };
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    public int getMaxStackSize() {
        // Gives 64 for LAVA_BUCKET and ENDER_PEARL, which stack only to 1 and 16 in the game.
        return maxDurability > 0 || this == ENCHANTED_BOOK ? 1 : 64;
    }

    public BlockData createBlockData() {
        return this == LAVA || this == WATER ? new Levelled(this) : new BlockData(this);
    }
}
