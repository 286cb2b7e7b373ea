/* Stand-in for the Paper server API (not the real server): static access to the running stand-in Server. */
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }

    /**
     * The owner argument is ignored in this stub, unlike Paper, where it becomes the inventory's
     * holder.
     */
    public static Inventory createInventory(Player owner, int size, Component title) {
        return new Inventory(size, title);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
