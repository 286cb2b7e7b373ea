/*
 * Stand-in for the Paper server API (not the real server): the host. It loads a plug-in from its plugin.yml, gives
 * it its data folder plugins/<name>/, enables it, dispatches the commands declared there, runs
 * scheduled tasks as ticks pass, and main() gives it a console.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        worlds.add(new World());
        recipes.add(new FurnaceRecipe(new ItemStack(Material.IRON_INGOT),
                new RecipeChoice.MaterialChoice(Material.RAW_IRON, Material.IRON_ORE)));
        recipes.add(new FurnaceRecipe(new ItemStack(Material.COPPER_INGOT),
                new RecipeChoice.MaterialChoice(Material.RAW_COPPER, Material.COPPER_ORE)));
        recipes.add(new FurnaceRecipe(new ItemStack(Material.STONE), new RecipeChoice.MaterialChoice(Material.COBBLESTONE)));
        recipes.add(new FurnaceRecipe(new ItemStack(Material.GLASS), new RecipeChoice.ExactChoice(new ItemStack(Material.SAND))));
    }

    /** Loads the plug-in jar (or class folder) from its plugin.yml and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each command's label and usage are kept. Unlike Bukkit, aliases, the declared
        // permission and the plugin:label form are not registered, so no permission is checked
        // before onCommand runs.
        declared.forEach((label, properties) -> commands.put(label,
                new Command(label, properties == null ? null : (String) properties.get("usage"), plugin)));
        plugin.onEnable();
        return plugin;
    }

    /** Runs a command line as the sender typed it, without the slash; the usage is sent when onCommand returns false. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        // The label is looked up exactly as typed, where Bukkit lowercases it first. This method
        // also returns nothing, where Bukkit's dispatchCommand returns a boolean.
        Command command = commands.get(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        } else if (!command.getPlugin().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))
                && command.getUsage() != null) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", parts[0])));
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = commands.get(parts[0]);
        return command == null ? List.of()
                : command.getPlugin().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The player joins the world it stands in and PlayerJoinEvent is fired. */
    public void join(Player player) {
        player.getWorld().addEntity(player, player.getLocation());
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public Iterator<Recipe> recipeIterator() {
        // Yields only the four furnace recipes added in the constructor, not the game's full
        // recipe set.
        return List.copyOf(recipes).iterator();
    }

    /** java org.bukkit.Server PLUGIN.jar: enables the plug-in, then runs console lines as commands until stop. */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File("."));
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        server.getScheduler().tick(1);
        System.out.println(plugin.getName() + " enabled. Type a command, or stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ConsoleCommandSender sender = new ConsoleCommandSender();
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            if (!line.isBlank()) {
                server.dispatchCommand(sender, line.trim());
            }
        }
        plugin.onDisable();
    }
}
