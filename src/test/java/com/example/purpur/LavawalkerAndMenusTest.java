/*
 * Tests lavawalker boots over a lava floor and the sneak-right-click mode menus for pickaxes and
 * boots. Lava is laid at y 63, under a player standing at y 64, and a move() lets the boots act on
 * it. Menus open on a sneaking main-hand right-click and are clicked by slot. Results are checked
 * through the held item's flags and lore and through the world's blocks.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LavawalkerAndMenusTest extends ServerTestBase {
    private ItemStack boots(int level) {
        return withLavawalkerLevel(enchanted(Material.DIAMOND_BOOTS, List.of(), "lavawalker"), level);
    }

    private Material typeAt(int x, int z) {
        return world.getBlockAt(x, 63, z).getType();
    }

    /** Sneaks and right-clicks with the main hand; returns the view it opened. */
    private InventoryView openMenu() {
        player.setSneaking(true);
        PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        call(interact);
        // The plug-in must cancel the click it turns into a menu.
        assertTrue(interact.isCancelled());
        return player.getOpenInventory();
    }

    private void click(InventoryView view, int slot) {
        InventoryClickEvent click = new InventoryClickEvent(view, slot);
        call(click);
        // Every menu click must be cancelled, so icons cannot be taken out of the menu.
        assertTrue(click.isCancelled());
    }

    private static String title(InventoryView view) {
        return PlainTextComponentSerializer.plainText().serialize(view.title());
    }

    @Test
    void lavawalkerTurnsSourceLavaBelowIntoObsidianWithinThree() throws Exception {
        load();
        // A 13 by 13 lava floor from -6 to 6, wide enough to show where each radius stops.
        fill(Material.LAVA, -6, 63, -6, 6, 63, 6);
        Block flowing = world.getBlockAt(1, 63, 0);
        // Level 2 makes this one block flowing lava, and it must stay lava: only source blocks
        // become obsidian.
        Levelled data = (Levelled) flowing.getBlockData();
        data.setLevel(2);
        flowing.setBlockData(data);
        player.getInventory().setBoots(boots(1));
        player.move(new Location(world, 0.5, 64, 0.5));
        assertEquals(Material.OBSIDIAN, typeAt(0, 0));
        // (-3, 3) is 3 away on both axes yet still converts, so the area is a square of radius 3,
        // not a circle. (4, 0) is one step outside it.
        assertEquals(Material.OBSIDIAN, typeAt(-3, 3));
        assertEquals(Material.LAVA, typeAt(4, 0));
        assertEquals(Material.LAVA, typeAt(1, 0));
    }

    @Test
    void levelTwoReachesFiveAndRevertsWhenNotPermanent() throws Exception {
        // revert-seconds 2 is 40 ticks, so the obsidian must still stand after 39 ticks and be
        // lava after the 40th.
        writeConfig("enchants:\n  lavawalker:\n    permanent: false\n    revert-seconds: 2\n");
        load();
        fill(Material.LAVA, -6, 63, -6, 6, 63, 6);
        player.getInventory().setBoots(boots(2));
        player.move(new Location(world, 0.5, 64, 0.5));
        // Level 2 widens the square to radius 5: the corner (5, -5) converts but (6, 0) does not.
        assertEquals(Material.OBSIDIAN, typeAt(5, -5));
        assertEquals(Material.LAVA, typeAt(6, 0));
        // This block is replaced before the revert, so only blocks that are still obsidian get
        // turned back and this stone survives.
        world.getBlockAt(0, 63, 0).setType(Material.STONE, false);
        server.getScheduler().tick(39);
        assertEquals(Material.OBSIDIAN, typeAt(5, -5));
        server.getScheduler().tick(1);
        assertEquals(Material.LAVA, typeAt(5, -5));
        assertEquals(Material.STONE, typeAt(0, 0));
    }

    @Test
    void pickaxeMenuTogglesAModeOnTheHeldItem() throws Exception {
        load();
        ItemStack pickaxe = enchanted(Material.DIAMOND_PICKAXE, List.of(), "auto_smelt", "bulldozer", "magnet");
        player.getInventory().setItemInMainHand(pickaxe);
        InventoryView view = openMenu();
        assertEquals("Режимы Кирки", title(view));
        Inventory menu = view.getTopInventory();
        assertEquals(List.of("FURNACE x1", "IRON_PICKAXE x1", "ENDER_PEARL x1"),
                describe(List.of(menu.getItem(2), menu.getItem(4), menu.getItem(6))));

        // Slot 4 is the icon that toggles bulldozer.
        click(view, 4);
        assertEquals((byte) 0, flag(pickaxe, "bulldozer_enabled"));
        assertEquals(List.of("Бульдозер: Выкл"), lore(pickaxe));
        // The open menu is redrawn after the click, so the icon's first lore line shows the new
        // status.
        assertEquals("Статус: Выкл", lore(menu.getItem(4)).get(0));

        // A 3 by 3 stone wall at z 2. With bulldozer off, breaking its centre must take only that
        // block.
        fill(Material.STONE, -1, 63, 2, 1, 65, 2);
        player.breakBlock(world.getBlockAt(0, 64, 2));
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 2).getType());
        assertEquals(Material.STONE, world.getBlockAt(1, 64, 2).getType());
    }

    @Test
    void bootsMenuTogglesLavawalkerAndOnlyASneakingMainHandRightClickOpensIt() throws Exception {
        load();
        ItemStack boots = boots(1);
        player.getInventory().setItemInMainHand(boots);
        // None of these opens the menu: the first is not sneaking, the second uses the off hand,
        // and the third is a left click.
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
        player.setSneaking(true);
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.OFF_HAND));
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
        assertNull(player.getOpenInventory());

        InventoryView view = openMenu();
        assertEquals("Режимы Ботинок", title(view));
        click(view, 4);
        assertEquals((byte) 0, flag(boots, "lavawalker_enabled"));
        assertEquals(List.of("Лаваходы: Выкл"), lore(boots));

        player.getInventory().setBoots(boots);
        world.getBlockAt(0, 63, 0).setType(Material.LAVA, false);
        // Worn with the mode off, the boots must leave the lava under the player alone.
        player.move(new Location(world, 0.5, 64, 0.5));
        assertEquals(Material.LAVA, typeAt(0, 0));
    }
}
