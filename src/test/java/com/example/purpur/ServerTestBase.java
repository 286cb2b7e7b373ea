/*
 * Gives each test a fresh server in a temporary folder, plus helpers to set up blocks, events,
 * config and enchanted items and to read results back. Enchants live on items as byte flags under
 * the customenchants namespace. The lavawalker level is stored as an integer and lore as
 * components, which flag, lavawalkerLevel and lore read back.
 */
package com.example.purpur;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A stand-in server with one player standing at (0.5, 64, 0.5) in its world; load() enables the plug-in. */
abstract class ServerTestBase {
    /**
     * The server root; the plug-in's folder is plugins/CustomEnchants under it.
     */
    @TempDir
    Path dir;
    Server server;
    World world;
    Player player;
    JavaPlugin plugin;

    @BeforeEach
    void startServer() {
        server = new Server(dir.toFile());
        world = server.getWorlds().get(0);
        player = new Player(new Location(world, 0.5, 64, 0.5));
        server.join(player);
    }

    /** Loads the plug-in by its plugin.yml from the build's classes, as the server loads the jar, and lets a tick pass. */
    void load() throws Exception {
        plugin = server.loadPlugin(new File("target/classes"));
        // One tick lets the plug-in's scheduled start-up work run, such as migrating items already
        // in the world.
        server.getScheduler().tick(1);
    }

    /**
     * Call before load() for settings read at enable, or before a reload command.
     */
    void writeConfig(String yaml) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/CustomEnchants"));
        Files.writeString(folder.resolve("config.yml"), yaml);
    }

    void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    void fill(Material type, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    // false skips physics updates, so placed blocks are not changed by their
                    // neighbours.
                    world.getBlockAt(x, y, z).setType(type, false);
                }
            }
        }
    }

    List<String> dropped() {
        return describe(world.getEntities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList());
    }

    static List<String> describe(Collection<ItemStack> items) {
        // For example, three copper ingots become "COPPER_INGOT x3".
        return items.stream().map(item -> item.getType() + " x" + item.getAmount()).toList();
    }

    static NamespacedKey key(String name) {
        return new NamespacedKey("customenchants", name);
    }

    /** An item carrying the enchant keys, and lore lines as older versions wrote them. */
    static ItemStack enchanted(Material type, List<String> lore, String... enchants) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        for (String enchant : enchants) {
            // Every name gets byte 1, so a mode flag such as bulldozer_enabled can be preset this
            // way too.
            meta.getPersistentDataContainer().set(key(enchant), PersistentDataType.BYTE, (byte) 1);
        }
        // Empty lore is left unset, so such items read back as having no lore.
        if (!lore.isEmpty()) {
            meta.lore(lore.stream().map(line -> (Component) Component.text(line)).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack withLavawalkerLevel(ItemStack item, int level) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(key("lavawalker_level"), PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        return item;
    }

    static Byte flag(ItemStack item, String name) {
        return item.getItemMeta().getPersistentDataContainer().get(key(name), PersistentDataType.BYTE);
    }

    static Integer lavawalkerLevel(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(key("lavawalker_level"), PersistentDataType.INTEGER);
    }

    static List<String> lore(ItemStack item) {
        List<Component> lore = item.getItemMeta().lore();
        // Items without lore give an empty list instead of null.
        return lore == null ? List.of() : lore.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }
}
