/*
 * Stand-in for the Paper server API (not the real server): a player. Its actions that the server follows up
 * (breaking a block, moving) are done here as the server does them; what it is sent is kept for
 * reading.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends Entity implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, null);
    private final List<String> messages = new ArrayList<>();
    private final Map<String, List<byte[]>> pluginMessages = new HashMap<>();
    private boolean op;
    private boolean sneaking;
    private InventoryView openInventory;

    public Player(Location location) {
        teleport(location);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** No permission plug-in runs here, so every permission falls to its default, op. */
    @Override
    public boolean hasPermission(String name) {
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public List<String> getReceivedMessages() {
        return messages;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public Location getEyeLocation() {
        // Always 1.62 above the feet, even while sneaking, when the game lowers the eyes.
        return getLocation().add(0, 1.62, 0);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, unlike Bukkit.
        openInventory = new InventoryView(this, inventory);
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Bukkit throws ChannelNotRegisteredException here, and MessageTooLargeException for an
        // oversized message. This stub throws IllegalArgumentException and checks no size.
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Outgoing channel not registered: " + channel);
        }
        pluginMessages.computeIfAbsent(channel, c -> new ArrayList<>()).add(message.clone());
    }

    public List<byte[]> getReceivedPluginMessages(String channel) {
        return pluginMessages.getOrDefault(channel, List.of());
    }

    /**
     * Fires BlockBreakEvent with the block's XP (3 to 7 for a diamond ore that drops a diamond);
     * unless it is cancelled or a listener has already left air, drops the block's drops (unless
     * setDropItems(false)), leaves air and spawns the event's XP.
     */
    public boolean breakBlock(Block block) {
        ItemStack tool = inventory.getItemInMainHand();
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        if (block.getDrops(tool, this).stream().anyMatch(drop -> drop.getType() == Material.DIAMOND)) {
            event.setExpToDrop(ThreadLocalRandom.current().nextInt(3, 8));
        }
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (block.getType().isAir()) {
            return true;
        }
        // The tool loses no durability here, as it would when breaking a block in the game.
        if (!event.isDropItems() || !block.breakNaturally(tool, true)) {
            block.setType(Material.AIR, true);
        }
        if (event.getExpToDrop() > 0) {
            block.getWorld().spawn(block.getLocation(), ExperienceOrb.class, orb -> orb.setExperience(event.getExpToDrop()));
        }
        return true;
    }

    /** The player stands at the new location while PlayerMoveEvent runs, and goes back if it is cancelled. */
    public void move(Location to) {
        Location from = getLocation();
        teleport(to);
        PlayerMoveEvent event = new PlayerMoveEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            teleport(from);
        }
    }
}
