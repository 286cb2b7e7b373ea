/*
 * Tests the mining enchants on block breaks: auto smelt, magnet and bulldozer, alone and combined.
 * Each test loads the plug-in fresh and puts a tool with the wanted keys in main-hand slot 0. It
 * then places blocks near (0, 64, 0) and breaks them with player.breakBlock. Checks cover world
 * blocks, dropped item entities, experience orbs, inventory slots and tool damage.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MiningEnchantsTest extends ServerTestBase {
    @BeforeEach
    void loadPlugin() throws Exception {
        load();
    }

    private Block place(Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type, false);
        return block;
    }

    private ItemStack hold(Material type, String... enchants) {
        ItemStack tool = enchanted(type, List.of(), enchants);
        player.getInventory().setItemInMainHand(tool);
        return tool;
    }

    /**
     * Counts air in an inclusive box. For example, (1, 64, 0) to (2, 64, 0) covers two blocks, so
     * 2 means both broke.
     */
    private int countAir(int x0, int y0, int z0, int x1, int y1, int z1) {
        int air = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    air += world.getBlockAt(x, y, z).getType().isAir() ? 1 : 0;
                }
            }
        }
        return air;
    }

    @Test
    void autoSmeltCooksEachDropTimesItsCountAndWearsThePickaxeOnce() {
        ItemStack pickaxe = hold(Material.DIAMOND_PICKAXE, "auto_smelt");
        player.breakBlock(place(Material.COPPER_ORE, 1, 64, 0));
        player.breakBlock(place(Material.DIRT, 2, 64, 0));
        // The copper ore's drop of 3 is cooked into 3 ingots, while dirt has no smelting result
        // and drops as itself.
        assertEquals(List.of("COPPER_INGOT x3", "DIRT x1"), dropped());
        assertEquals(2, countAir(1, 64, 0, 2, 64, 0));
        // After both breaks the pickaxe must carry exactly 1 damage.
        assertEquals(1, ((Damageable) pickaxe.getItemMeta()).getDamage());
    }

    @Test
    void silkTouchTurnsAutoSmeltOffAndMagnetTakesTheCookedItems() {
        // With silk touch on the same pickaxe, auto smelt does not act and the ore drops uncooked.
        hold(Material.DIAMOND_PICKAXE, "auto_smelt").addEnchantment(Enchantment.SILK_TOUCH, 1);
        player.breakBlock(place(Material.IRON_ORE, 1, 64, 0));
        assertEquals(List.of("IRON_ORE x1"), dropped());

        // A fresh pickaxe replaces slot 0, and its ingot goes to slot 1. The one dropped item is
        // still the iron ore from the first break.
        hold(Material.DIAMOND_PICKAXE, "auto_smelt", "magnet");
        player.breakBlock(place(Material.IRON_ORE, 2, 64, 0));
        assertEquals(List.of("IRON_INGOT x1"), describe(List.of(player.getInventory().getItem(1))));
        assertEquals(1, dropped().size());
    }

    @Test
    void magnetPutsDropsIntoTheInventory() {
        hold(Material.DIAMOND_SHOVEL, "magnet");
        player.breakBlock(place(Material.DIRT, 1, 64, 0));
        // Slot 0 holds the tool, so slot 1 is the first free slot and takes the dirt.
        assertEquals(List.of("DIRT x1"), describe(List.of(player.getInventory().getItem(1))));
        assertEquals(List.of(), dropped());
        assertEquals(Material.AIR, world.getBlockAt(1, 64, 0).getType());

        hold(Material.DIAMOND_PICKAXE, "magnet");
        player.breakBlock(place(Material.DIAMOND_ORE, 2, 64, 0));
        // The diamond goes to slot 2 because slot 1 holds dirt. The ore's experience must still
        // appear as an orb worth at least 3.
        assertEquals(List.of("DIAMOND x1"), describe(List.of(player.getInventory().getItem(2))));
        assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof ExperienceOrb orb && orb.getExperience() >= 3));
    }

    @Test
    void magnetDropsWhatDoesNotFitAndLeavesBlocksWithoutDropsToTheServer() {
        ItemStack shovel = hold(Material.DIAMOND_SHOVEL, "magnet");
        // Slots 1 to 35 get full emerald stacks, and slot 0 holds the shovel, so nothing fits any
        // more.
        for (int slot = 1; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Material.EMERALD, 64));
        }
        player.breakBlock(place(Material.DIRT, 1, 64, 0));
        player.breakBlock(place(Material.STONE, 2, 64, 0));
        // The dirt that does not fit falls to the ground. Stone broken with a shovel drops
        // nothing, but both blocks still break.
        assertEquals(List.of("DIRT x1"), dropped());
        assertEquals(2, countAir(1, 64, 0, 2, 64, 0));
        assertEquals(1, ((Damageable) shovel.getItemMeta()).getDamage());
    }

    @Test
    void bulldozerBreaksThePlaneFacingThePlayerButNotBedrockOrBarrier() {
        // Yaw -90 looks along +X, so the plane to break is the x = 2 wall across y and z.
        player.teleport(new Location(world, 0.5, 64, 0.5, -90, 0));
        hold(Material.DIAMOND_PICKAXE, "bulldozer");
        fill(Material.STONE, 2, 63, -1, 3, 65, 1);
        place(Material.BEDROCK, 2, 65, 1);
        place(Material.BARRIER, 2, 63, -1);
        player.breakBlock(world.getBlockAt(2, 64, 0));
        // The x = 2 face holds 9 blocks. Bedrock and barrier have hardness -1 and stay, which
        // leaves 7 broken and 7 drops, and the x = 3 layer behind is untouched.
        assertEquals(7, countAir(2, 63, -1, 2, 65, 1));
        assertEquals(Material.BEDROCK, world.getBlockAt(2, 65, 1).getType());
        assertEquals(Material.BARRIER, world.getBlockAt(2, 63, -1).getType());
        assertEquals(0, countAir(3, 63, -1, 3, 65, 1));
        assertEquals(7, dropped().size());
    }

    @Test
    void bulldozerPlaneFollowsTheEyes() {
        hold(Material.DIAMOND_PICKAXE, "bulldozer");
        // Looking down clears y 62, looking along +X clears x 0, and looking along +Z clears z 0.
        assertBreaksPlane(0, 90, -1, 62, -1, 1, 62, 1);
        assertBreaksPlane(-90, 0, 0, 61, -1, 0, 63, 1);
        assertBreaksPlane(0, 0, -1, 61, 0, 1, 63, 0);
    }

    /** Breaks the centre of a 3x3x3 stone cube looking by yaw and pitch; exactly the given plane must go. */
    private void assertBreaksPlane(float yaw, float pitch, int x0, int y0, int z0, int x1, int y1, int z1) {
        // The cube is refilled on every call, so earlier calls do not affect the count.
        fill(Material.STONE, -1, 61, -1, 1, 63, 1);
        player.teleport(new Location(world, 0.5, 64, 0.5, yaw, pitch));
        player.breakBlock(world.getBlockAt(0, 62, 0));
        assertEquals(9, countAir(x0, y0, z0, x1, y1, z1));
        // 9 air blocks in the plane and 9 in the whole cube mean nothing outside the plane broke.
        assertEquals(9, countAir(-1, 61, -1, 1, 63, 1));
    }

    @Test
    void bulldozerKeepsACancelledNeighbourAndSmeltsTheRestIntoTheInventory() {
        // Bulldozer fires a BlockBreakEvent for each neighbour. This listener cancels the one at x
        // 1, z 1 and sets 2 experience on the other neighbours, and it leaves the centre as it is.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                Block block = event.getBlock();
                if (block.getX() == 1 && block.getZ() == 1) {
                    event.setCancelled(true);
                } else if (block.getX() != 0 || block.getZ() != 0) {
                    event.setExpToDrop(2);
                }
            }
        }, plugin);
        player.teleport(new Location(world, 0.5, 64, 0.5, 0, 90));
        hold(Material.DIAMOND_PICKAXE, "bulldozer", "auto_smelt", "magnet");
        fill(Material.COPPER_ORE, -1, 62, -1, 1, 62, 1);
        player.breakBlock(world.getBlockAt(0, 62, 0));
        assertEquals(Material.COPPER_ORE, world.getBlockAt(1, 62, 1).getType());
        // 8 of the 9 blocks break. The 8 copper drops of 3 are cooked into 24 ingots in slot 1,
        // and the 7 broken neighbours give 7 orbs.
        assertEquals(8, countAir(-1, 62, -1, 1, 62, 1));
        assertEquals(List.of("COPPER_INGOT x24"), describe(List.of(player.getInventory().getItem(1))));
        assertEquals(List.of(), dropped());
        assertEquals(7, world.getEntities().stream().filter(e -> e instanceof ExperienceOrb).count());
    }
}
