/* Stand-in for the Paper server API (not the real server): a position in a world, read and written through it, with the drops of its type. */
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    /** The stand-in has no physics, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    /**
     * Air, liquids, bedrock, barriers and portals drop nothing; stone and ores need a pickaxe; silk
     * touch drops the block itself; stone drops cobblestone, iron ore one raw iron, copper ore three
     * raw copper, diamond ore one diamond; any other block drops itself.
     */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        Material type = getType();
        List<ItemStack> drops = new ArrayList<>();
        // Any pickaxe counts here. In the game, iron ore needs at least stone, diamond ore at
        // least iron, and obsidian a diamond pickaxe.
        boolean pickaxe = tool != null && tool.getType().name().endsWith("_PICKAXE");
        switch (type) {
            case AIR, LAVA, WATER, BEDROCK, BARRIER, END_PORTAL, END_PORTAL_FRAME -> {
                return drops;
            }
            case STONE, COBBLESTONE, IRON_ORE, COPPER_ORE, DIAMOND_ORE, OBSIDIAN -> {
                if (!pickaxe) {
                    return drops;
                }
            }
            default -> {
            }
        }
        if (tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            drops.add(new ItemStack(type));
            return drops;
        }
        drops.add(switch (type) {
            case STONE -> new ItemStack(Material.COBBLESTONE);
            case IRON_ORE -> new ItemStack(Material.RAW_IRON);
            // Always three, where the game drops two to five raw copper. Fortune is not applied to
            // any drop here.
            case COPPER_ORE -> new ItemStack(Material.RAW_COPPER, 3);
            case DIAMOND_ORE -> new ItemStack(Material.DIAMOND);
            default -> new ItemStack(type);
        });
        return drops;
    }

    /** Drops what the tool gets from the block at the block and leaves air. */
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect) {
        // triggerEffect is ignored, so no break effect is played.
        if (getType().isAir()) {
            return false;
        }
        for (ItemStack drop : getDrops(tool, null)) {
            world.dropItemNaturally(getLocation(), drop);
        }
        setType(Material.AIR, true);
        return true;
    }
}
