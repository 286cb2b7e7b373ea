/*
 * Covers plug-in start-up and its command. Loading writes the default config, registers
 * dukki:dukki both ways, and leaves item and trade migration to the next scheduler tick. The
 * reload sub-command rereads config.yml, is refused without permission and is tab-completed. A
 * dukki message is echoed to its sender.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;

class EnableAndCommandsTest extends ServerTestBase {
    @Test
    void enableWritesConfigRegistersDukkiAndUpdatesOnTheNextTick() throws Exception {
        ItemStack pickaxe = enchanted(Material.DIAMOND_PICKAXE, List.of("Bulldozer: Off"), "bulldozer");
        player.getInventory().setItemInMainHand(pickaxe);
        Villager librarian = world.spawn(new Location(world, 2, 64, 2), Villager.class,
                v -> v.setProfession(Villager.Profession.LIBRARIAN));
        librarian.setRecipes(List.of(new MerchantRecipe(enchanted(Material.ENCHANTED_BOOK, List.of("Magnet"), "magnet"), 12)));

        // Called directly instead of load(), so no tick passes before the checks below.
        plugin = server.loadPlugin(new File("target/classes"));

        Path config = dir.resolve("plugins/CustomEnchants/config.yml");
        // No config was written beforehand, so this file is the one the plug-in creates on enable.
        assertTrue(Files.readString(config).contains("revert-seconds: 10"));
        assertTrue(server.getMessenger().isIncomingChannelRegistered(plugin, "dukki:dukki"));
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "dukki:dukki"));
        // The flag is null right after enable and becomes 0 only after one tick, which is why
        // load() always ticks once.
        assertNull(flag(pickaxe, "bulldozer_enabled"));
        server.getScheduler().tick(1);
        assertEquals((byte) 0, flag(pickaxe, "bulldozer_enabled"));
        assertEquals(List.of("Магнит"), lore(librarian.getRecipes().get(0).getResult()));
    }

    @Test
    void reloadAppliesAChangedSetting() throws Exception {
        load();
        player.setOp(true);
        // Written after load, so it only takes effect through the reload command.
        writeConfig("enchants:\n  autosmelt:\n    enabled: false\n");
        server.dispatchCommand(player, "custom-enchants reload");
        assertEquals(List.of("CustomEnchants: конфиг перезагружен."), player.getReceivedMessages());

        player.getInventory().setItemInMainHand(enchanted(Material.DIAMOND_PICKAXE, List.of(), "auto_smelt"));
        Block ore = world.getBlockAt(1, 64, 0);
        ore.setType(Material.COPPER_ORE, false);
        player.breakBlock(ore);
        // RAW_COPPER x3, where auto smelt gives COPPER_INGOT x3, shows auto smelt is now off.
        assertEquals(List.of("RAW_COPPER x3"), dropped());
    }

    @Test
    void commandRefusesWithoutPermissionShowsUsageAndCompletes() throws Exception {
        load();
        // The player is not op, so reload is refused. With no arguments the usage line is sent,
        // and both messages must arrive in this order.
        server.dispatchCommand(player, "custom-enchants reload");
        server.dispatchCommand(player, "custom-enchants");
        assertEquals(List.of("Нет прав.", "Использование: /custom-enchants reload"), player.getReceivedMessages());
        // Completion works even without permission: "re" offers reload and "x" offers nothing.
        assertEquals(List.of("reload"), server.tabComplete(player, "custom-enchants re"));
        assertEquals(List.of(), server.tabComplete(player, "custom-enchants x"));
    }

    @Test
    void dukkiMessageIsAnsweredToTheSender() throws Exception {
        load();
        byte[] hello = {1, 2, 3};
        server.getMessenger().dispatchIncomingMessage(player, "dukki:dukki", hello);
        assertArrayEquals(hello, player.getReceivedPluginMessages("dukki:dukki").get(0));
    }
}
