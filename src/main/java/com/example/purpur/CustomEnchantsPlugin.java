/*
 * Adds four item enchants whose presence and on/off state are byte flags in each item's persistent
 * data: auto-smelting and 3×3 area mining for pickaxes, a magnet that sends drops to the
 * inventory, and lava-to-obsidian walking for boots. Librarians gain book trades carrying the
 * flags, an anvil copies a book's flags onto a matching item, and sneak-right-clicking opens a
 * small menu whose clicks flip the state flags and rewrite the item's lore. Break, move, trade and
 * sneak-click handlers read the config switches loaded by loadSettings. Join, startup and
 * librarian clicks fill missing state flags from older lore and rewrite the labels.
 */
package com.example.purpur;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The plugin object is also its own event listener. Enchant state is stored on the items
 * themselves; the in-memory state beyond the keys is the config snapshot, the smelt cache built
 * once at enable, and the set of blocks whose synthetic break events are in flight.
 */
public class CustomEnchantsPlugin extends JavaPlugin implements Listener {
    /**
     * Both titles also identify the menus in onInventoryClick, which compares them with the
     * plain-text form of the open view's title, so renaming one here changes how its clicks are
     * recognized too.
     */
    private static final String MENU_TITLE = "Режимы Кирки";
    private static final String BOOTS_MENU_TITLE = "Режимы Ботинок";
    /**
     * These names double as lore labels; every lore rewrite removes any line that starts with one
     * of them or with its English counterpart, so an unrelated lore line beginning with the same
     * word is removed as well.
     */
    private static final String AUTOSMELT_NAME = "Автоплавка";
    private static final String BULLDOZER_NAME = "Бульдозер";
    private static final String LAVAWALKER_NAME = "Лаваходы";
    private static final String MAGNET_NAME = "Магнит";
    /**
     * Besides building status lines, these are the substrings parseEnabledFromLore looks for when
     * it infers a state from older lore.
     */
    private static final String ENABLED_TEXT = "Вкл";
    private static final String DISABLED_TEXT = "Выкл";
    /**
     * Presence keys: an item carries the enchant when a BYTE value exists under the key;
     * hasCustomEnchant tests only that the value exists, not what it is.
     */
    private NamespacedKey keyAutoSmelt;
    private NamespacedKey keyBulldozer;
    private NamespacedKey keyLavawalker;
    /**
     * Holds an INTEGER level; getLavawalkerLevel clamps whatever it finds into 1..2.
     */
    private NamespacedKey keyLavawalkerLevel;
    private NamespacedKey keyMagnet;
    /**
     * State keys hold byte 1 for on and 0 for off; the is…Enabled readers treat a missing value as
     * on, so items enchanted before these keys existed keep working.
     */
    private NamespacedKey keyAutoSmeltEnabled;
    private NamespacedKey keyBulldozerEnabled;
    private NamespacedKey keyLavawalkerEnabled;
    private NamespacedKey keyMagnetEnabled;
    /**
     * A STRING tag on menu buttons naming which toggle the button flips; onInventoryClick ignores
     * any clicked item without it.
     */
    private NamespacedKey keyMenuAction;

    /**
     * Turns components into bare text so lore lines and view titles can be compared with plain
     * strings regardless of colour or decoration.
     */
    private final PlainTextComponentSerializer plainText = PlainTextComponentSerializer.plainText();
    private final Random random = new Random();
    /**
     * Entries are "worldUID:x:y:z" strings. onBlockBreak returns early for them, so the synthetic
     * events breakNearbyBlocks fires never trigger another area break. Entries live only for the
     * duration of one synthetic event.
     */
    private final Set<String> processingBlocks = new HashSet<>();
    /**
     * Maps an input material to one cooking result. Filled once in onEnable, so recipes registered
     * later are never used for smelting.
     */
    private final Map<Material, ItemStack> smeltCache = new EnumMap<>(Material.class);

    /**
     * Global switches from the config; the block-break, movement, sneak-click and trade handlers
     * check them before acting.
     */
    private boolean autoSmeltEnabled;
    private boolean bulldozerEnabled;
    private boolean lavawalkerEnabled;
    private boolean magnetEnabled;
    /**
     * Copied from the global switches in loadSettings, so trade offers have no config keys of
     * their own.
     */
    private boolean autoSmeltVillagerEnabled;
    private boolean bulldozerVillagerEnabled;
    private boolean lavawalkerVillagerEnabled;
    private boolean magnetVillagerEnabled;
    /**
     * Compared with random.nextDouble(), which lies in [0, 1): 0.06 adds the book in roughly 6 of
     * 100 trade acquisitions, any value of 1 or more always does, and 0 or less never does.
     */
    private double autoSmeltVillagerChance;
    private double bulldozerVillagerChance;
    private double lavawalkerVillagerChance;
    private double magnetVillagerChance;
    /**
     * When false, each lava block turned to obsidian is scheduled to revert after
     * lavawalkerRevertSeconds.
     */
    private boolean lavawalkerPermanent;
    private int lavawalkerRevertSeconds;

    @Override
    public void onEnable() {
        // The default config is written first so reloadConfig inside loadSettings finds a file to
        // read.
        saveDefaultConfig();
        loadSettings();
        // The keys must exist before any listener is registered, since every handler reads or
        // writes item data through them.
        keyAutoSmelt = new NamespacedKey(this, "auto_smelt");
        keyBulldozer = new NamespacedKey(this, "bulldozer");
        keyLavawalker = new NamespacedKey(this, "lavawalker");
        keyLavawalkerLevel = new NamespacedKey(this, "lavawalker_level");
        keyMagnet = new NamespacedKey(this, "magnet");
        keyAutoSmeltEnabled = new NamespacedKey(this, "auto_smelt_enabled");
        keyBulldozerEnabled = new NamespacedKey(this, "bulldozer_enabled");
        keyLavawalkerEnabled = new NamespacedKey(this, "lavawalker_enabled");
        keyMagnetEnabled = new NamespacedKey(this, "magnet_enabled");
        keyMenuAction = new NamespacedKey(this, "menu_action");
        // The cache is built before the listeners are registered, so the first break already sees
        // every smelting recipe.
        buildSmeltCache();
        Bukkit.getPluginManager().registerEvents(this, this);
        // The same listener object receives Bukkit events and messages on the "dukki:dukki"
        // channel; the outgoing registration is what allows messages to be sent back on that
        // channel.
        DukkiListener dukkiListener = new DukkiListener(this);
        getServer().getPluginManager().registerEvents(dukkiListener, this);
        getServer().getMessenger().registerIncomingPluginChannel(this, "dukki:dukki", dukkiListener);
        getServer().getMessenger().registerOutgoingPluginChannel(this, "dukki:dukki");
        // Both passes are deferred to a scheduled task on the main thread instead of running
        // inside onEnable; together they refresh librarian trades in loaded worlds and the
        // inventories of players already online, for example after a reload.
        Bukkit.getScheduler().runTask(this, this::updateExistingLibrarians);
        Bukkit.getScheduler().runTask(this, this::updateOnlinePlayers);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns true for every form of this command so Bukkit never prints its own usage text;
        // only a single "reload" argument, in any letter case, does anything.
        if (!command.getName().equalsIgnoreCase("custom-enchants")) {
            return false;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Operators pass even without the permission node.
            if (!sender.isOp() && !sender.hasPermission("custom-enchants.reload")) {
                sender.sendMessage(Component.text("Нет прав."));
                return true;
            }
            // Only the config values are re-read; the keys and the smelt cache stay as they were
            // at enable.
            loadSettings();
            sender.sendMessage(Component.text("CustomEnchants: конфиг перезагружен."));
            return true;
        }
        sender.sendMessage(Component.text("Использование: /custom-enchants reload"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("custom-enchants")) {
            return Collections.emptyList();
        }
        // Case-insensitive prefix match: "RE" or an empty argument both suggest "reload", while
        // "rx" suggests nothing.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return Collections.singletonList("reload");
        }
        return Collections.emptyList();
    }

    private void loadSettings() {
        // reloadConfig comes first so the values are read from the file on disk rather than from
        // the copy cached in memory.
        reloadConfig();
        autoSmeltEnabled = getConfig().getBoolean("enchants.autosmelt.enabled", true);
        bulldozerEnabled = getConfig().getBoolean("enchants.bulldozer.enabled", true);
        lavawalkerEnabled = getConfig().getBoolean("enchants.lavawalker.enabled", true);
        magnetEnabled = getConfig().getBoolean("enchants.magnet.enabled", true);
        autoSmeltVillagerEnabled = autoSmeltEnabled;
        bulldozerVillagerEnabled = bulldozerEnabled;
        lavawalkerVillagerEnabled = lavawalkerEnabled;
        magnetVillagerEnabled = magnetEnabled;
        autoSmeltVillagerChance = getConfig().getDouble("enchants.autosmelt.chance", 0.06D);
        bulldozerVillagerChance = getConfig().getDouble("enchants.bulldozer.chance", 0.06D);
        lavawalkerVillagerChance = getConfig().getDouble("enchants.lavawalker.chance", 0.10D);
        magnetVillagerChance = getConfig().getDouble("enchants.magnet.chance", 0.10D);
        lavawalkerPermanent = getConfig().getBoolean("enchants.lavawalker.permanent", true);
        // Clamped to at least one second: a config value of 0 or -5 becomes 1, so reverts never
        // run on the same tick.
        lavawalkerRevertSeconds = Math.max(1, getConfig().getInt("enchants.lavawalker.revert-seconds", 10));
    }

    private void buildSmeltCache() {
        // Walks every registered recipe and keeps only cooking ones, which in Bukkit covers
        // furnace, blast furnace, smoker and campfire recipes alike.
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (!(recipe instanceof CookingRecipe<?> cooking)) {
                continue;
            }
            ItemStack result = cooking.getResult();
            // A recipe with no result gives nothing to smelt into, so it adds no entry.
            if (result == null || result.getType() == Material.AIR) {
                continue;
            }
            RecipeChoice choice = cooking.getInputChoice();
            // A material choice may list many inputs, such as a tag of several logs, and each one
            // gets its own entry. putIfAbsent means the first recipe met for a material wins;
            // later ones never replace it. Each entry gets its own clone of the result.
            if (choice instanceof RecipeChoice.MaterialChoice materialChoice) {
                for (Material m : materialChoice.getChoices()) {
                    smeltCache.putIfAbsent(m, result.clone());
                }
                continue;
            }
            // Exact choices are keyed by material alone, so any item of that type smelts into the
            // result whatever its metadata.
            if (choice instanceof RecipeChoice.ExactChoice exactChoice) {
                for (ItemStack input : exactChoice.getChoices()) {
                    if (input == null || input.getType() == Material.AIR) {
                        continue;
                    }
                    smeltCache.putIfAbsent(input.getType(), result.clone());
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String key = blockKey(block);
        // A key in the set means this event was fired by breakNearbyBlocks for a neighbour;
        // handling it here would start a second area break from that neighbour.
        if (processingBlocks.contains(key)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        boolean isPickaxe = isPickaxe(tool.getType());
        boolean isTool = isTool(tool.getType());
        // Each effect needs four things: the global switch, a fitting item type, the presence flag
        // and the per-item state flag. Auto-smelt and bulldozer act only with a pickaxe, while
        // magnet acts with any axe, shovel, hoe or pickaxe.
        boolean hasAutoSmelt = autoSmeltEnabled && isPickaxe && hasCustomEnchant(tool, keyAutoSmelt)
                && isAutoSmeltEnabled(tool);
        boolean hasBulldozer = bulldozerEnabled && isPickaxe && hasCustomEnchant(tool, keyBulldozer)
                && isBulldozerEnabled(tool);
        boolean hasMagnet = magnetEnabled && isTool && hasCustomEnchant(tool, keyMagnet)
                && isMagnetEnabled(tool);
        // With no active effect the break is left entirely to the server.
        if (!hasAutoSmelt && !hasBulldozer && !hasMagnet) {
            return;
        }

        // Silk touch turns auto-smelt off so the block drops itself; magnet and bulldozer still
        // apply, and the bulldozer ring inherits the cleared flag.
        if (hasAutoSmelt && tool.containsEnchantment(Enchantment.SILK_TOUCH)) {
            hasAutoSmelt = false;
        }
        // When auto-smelt succeeds with magnet on, its items already went to the inventory and the
        // block is air, so the magnet path is skipped rather than run on an empty block.
        boolean autoSmeltHandled = false;
        if (hasAutoSmelt) {
            if (dropAutoSmelted(block, player, tool, event, hasMagnet)) {
                // One durability point is charged only when a helper took over the drops; when a
                // helper returns false the tool is not damaged here.
                damageTool(tool, player, 1);
                autoSmeltHandled = true;
            }
        }
        if (hasMagnet && !autoSmeltHandled) {
            if (dropWithMagnet(block, player, tool, event)) {
                damageTool(tool, player, 1);
            }
        }
        // Once the block is air the server skips its own break and the XP it set on this event,
        // so that XP is spawned here.
        int exp = event.getExpToDrop();
        // When neither helper ran, the block is still present and the server drops this XP itself,
        // so the air test keeps the orbs from being spawned twice.
        if (exp > 0 && block.getType().isAir()) {
            block.getWorld().spawn(block.getLocation(), ExperienceOrb.class, orb -> orb.setExperience(exp));
        }
        // The ring is broken after the origin block, using the same smelt and magnet choices.
        if (hasBulldozer) {
            breakNearbyBlocks(block, player, tool, hasAutoSmelt, hasMagnet);
        }
    }

    /**
     * For each of the eight ring blocks: skip unbreakable ones and ones already in flight, fire a
     * synthetic BlockBreakEvent so protection and other plugins can cancel it, then drop through
     * the same helpers as the origin block, falling back to a normal break. No durability is
     * charged for these blocks in this method.
     */
    private void breakNearbyBlocks(Block origin, Player player, ItemStack tool, boolean hasAutoSmelt, boolean hasMagnet) {
        for (Block target : getBulldozerTargets(origin, player)) {
            if (shouldSkipBlock(target)) {
                continue;
            }
            String key = blockKey(target);
            if (processingBlocks.contains(key)) {
                continue;
            }
            // The key is added before the event is fired, so onBlockBreak sees it and returns
            // early for this synthetic event.
            processingBlocks.add(key);
            try {
                BlockBreakEvent extraEvent = new BlockBreakEvent(target, player);
                Bukkit.getPluginManager().callEvent(extraEvent);
                if (extraEvent.isCancelled()) {
                    // The continue still runs the finally block, so a cancelled break does not
                    // leave its key in the set.
                    continue;
                }
                if (hasAutoSmelt) {
                    // If no drop of this block smelts, auto-smelt returns false and the magnet is
                    // tried next, and then a plain break; a dirt block under a smelting pickaxe
                    // with magnet therefore still goes to the inventory.
                    if (!dropAutoSmelted(target, player, tool, extraEvent, hasMagnet)) {
                        if (hasMagnet) {
                            if (!dropWithMagnet(target, player, tool, extraEvent)) {
                                // The boolean argument asks for the block-break effect to be shown
                                // as well as dropping the items.
                                target.breakNaturally(tool, true);
                            }
                        } else {
                            target.breakNaturally(tool, true);
                        }
                    }
                } else if (hasMagnet) {
                    if (!dropWithMagnet(target, player, tool, extraEvent)) {
                        target.breakNaturally(tool, true);
                    }
                } else {
                    target.breakNaturally(tool, true);
                }
                // The constructor used above starts the event with zero experience, so orbs appear
                // here only when some listener set an amount on the synthetic event.
                int exp = extraEvent.getExpToDrop();
                if (exp > 0) {
                    target.getWorld().spawn(target.getLocation(), ExperienceOrb.class,
                            orb -> orb.setExperience(exp));
                }
            } finally {
                // Removing the key in finally keeps the set from holding stale entries even if a
                // listener throws.
                processingBlocks.remove(key);
            }
        }
    }

    /**
     * Returns false, leaving the block untouched, when it is unbreakable, drops nothing or drops
     * nothing that smelts; the caller then falls back. On success the vanilla drops are turned
     * off, items go to the inventory when toInventory is set or to the ground otherwise, and the
     * block becomes air.
     */
    private boolean dropAutoSmelted(Block block, Player player, ItemStack tool, BlockBreakEvent event, boolean toInventory) {
        if (shouldSkipBlock(block)) {
            return false;
        }
        // Drops are computed for this tool and player, so Fortune counts are already included
        // before smelting.
        Collection<ItemStack> drops = block.getDrops(tool, player);
        if (drops.isEmpty()) {
            return false;
        }
        List<ItemStack> out = new ArrayList<>();
        boolean smeltedAny = false;
        for (ItemStack drop : drops) {
            ItemStack smelted = getSmeltResult(drop);
            if (smelted != null) {
                smeltedAny = true;
                // The cached result's amount is multiplied by the drop count: Fortune yielding 3
                // raw iron with a 1-ingot recipe gives 1 × 3 = 3 ingots.
                smelted.setAmount(smelted.getAmount() * drop.getAmount());
                out.add(smelted);
            } else {
                // Drops that have no recipe are kept as they are, so a block with mixed drops
                // loses nothing.
                out.add(drop.clone());
            }
        }
        if (!smeltedAny) {
            return false;
        }
        // Turning off the event's drops stops the server from adding its own items on top of those
        // delivered here.
        event.setDropItems(false);
        for (ItemStack item : out) {
            if (toInventory) {
                addToInventory(player, item, block);
            } else {
                block.getWorld().dropItemNaturally(block.getLocation(), item);
            }
        }
        // The false argument skips physics updates for neighbouring blocks when the block becomes
        // air.
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * Same flow as dropAutoSmelted without smelting: every drop goes to the inventory, overflow
     * falls at the block, and the block becomes air with no physics update.
     */
    private boolean dropWithMagnet(Block block, Player player, ItemStack tool, BlockBreakEvent event) {
        if (shouldSkipBlock(block)) {
            return false;
        }
        Collection<ItemStack> drops = block.getDrops(tool, player);
        if (drops.isEmpty()) {
            return false;
        }
        event.setDropItems(false);
        for (ItemStack item : drops) {
            addToInventory(player, item, block);
        }
        block.setType(Material.AIR, false);
        return true;
    }

    private void addToInventory(Player player, ItemStack item, Block block) {
        // addItem returns whatever did not fit, keyed by argument index; those stacks are dropped
        // at the broken block instead of being lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        if (!leftover.isEmpty()) {
            for (ItemStack extra : leftover.values()) {
                block.getWorld().dropItemNaturally(block.getLocation(), extra);
            }
        }
    }

    private ItemStack getSmeltResult(ItemStack input) {
        if (input == null || input.getType() == Material.AIR) {
            return null;
        }
        // A fresh clone is returned because dropAutoSmelted changes the amount, which would
        // otherwise alter the cached entry for every later break.
        ItemStack cached = smeltCache.get(input.getType());
        return cached == null ? null : cached.clone();
    }

    /**
     * These blocks, and any block that cannot be broken in survival (negative hardness, such as a
     * barrier), are never broken or emptied by any enchant path, even if a break event reaches them.
     */
    private boolean shouldSkipBlock(Block block) {
        Material type = block.getType();
        return type.isAir() || type == Material.BEDROCK || type == Material.END_PORTAL_FRAME
                || type == Material.END_PORTAL || type.getHardness() < 0;
    }

    private boolean isPickaxe(Material material) {
        // The suffix test covers every pickaxe material.
        return material.name().endsWith("_PICKAXE");
    }

    private boolean isBoots(Material material) {
        return material != null && material.name().endsWith("_BOOTS");
    }

    /**
     * Swords, shears and other items are not tools here, so they never get the tool enchants or
     * the mode menu.
     */
    private boolean isTool(Material material) {
        if (material == null) {
            return false;
        }
        String name = material.name();
        return name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE");
    }

    /**
     * Chooses the 3×3 plane facing the player from the largest component of the look direction and
     * returns the eight blocks around the origin in it. Looking straight down (y = -1) gives the
     * horizontal ring; looking mostly east (|x| largest) gives the ring in the Y–Z plane. Ties go
     * to vertical first, then to the X axis over Z.
     */
    private List<Block> getBulldozerTargets(Block origin, Player player) {
        Vector dir = player.getEyeLocation().getDirection();
        double ax = Math.abs(dir.getX());
        double ay = Math.abs(dir.getY());
        double az = Math.abs(dir.getZ());
        List<Block> result = new ArrayList<>(8);
        if (ay >= ax && ay >= az) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(dx, 0, dz));
                }
            }
        } else if (ax >= az) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dy == 0 && dz == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(0, dy, dz));
                }
            }
        } else {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    result.add(origin.getRelative(dx, dy, 0));
                }
            }
        }
        return result;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!event.getPlayer().isSneaking()) {
            return;
        }
        // Interact events also fire for the off hand; without this check the same click could be
        // handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!event.getAction().isRightClick()) {
            return;
        }
        ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        if (isBoots(tool.getType())) {
            boolean hasLava = lavawalkerEnabled && hasCustomEnchant(tool, keyLavawalker);
            if (!hasLava) {
                return;
            }
            // Cancelling stops the click's normal use, such as equipping the boots, before the
            // menu opens.
            event.setCancelled(true);
            openBootsMenu(event.getPlayer(), tool, hasLava);
            return;
        }
        if (!isTool(tool.getType())) {
            return;
        }
        // Unlike breaking, the menu checks only presence, so a tool's menu lists every enchant it
        // carries whatever its type.
        boolean hasAuto = autoSmeltEnabled && hasCustomEnchant(tool, keyAutoSmelt);
        boolean hasBulldozer = bulldozerEnabled && hasCustomEnchant(tool, keyBulldozer);
        boolean hasMagnet = magnetEnabled && hasCustomEnchant(tool, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasMagnet) {
            return;
        }
        event.setCancelled(true);
        openModeMenu(event.getPlayer(), tool, hasAuto, hasBulldozer, hasMagnet);
    }

    /**
     * Does nothing for air or for items whose meta has no durability; otherwise it hands the
     * damage to ItemStack.damage with the player as the holder.
     */
    private void damageTool(ItemStack tool, Player player, int amount) {
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        if (!(tool.getItemMeta() instanceof Damageable)) {
            return;
        }
        tool.damage(amount, player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onVillagerAcquireTrade(VillagerAcquireTradeEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
            return;
        }
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        boolean changed = false;
        // Because of short-circuiting, a random number is drawn only when both switches are on,
        // and the existing-trade scan runs only after a successful roll.
        if (autoSmeltEnabled && autoSmeltVillagerEnabled && random.nextDouble() < autoSmeltVillagerChance
                && !hasEnchantTrade(recipes, keyAutoSmelt)) {
            recipes.add(createBookTrade(keyAutoSmelt, AUTOSMELT_NAME));
            changed = true;
        }
        if (bulldozerEnabled && bulldozerVillagerEnabled && random.nextDouble() < bulldozerVillagerChance
                && !hasEnchantTrade(recipes, keyBulldozer)) {
            recipes.add(createBookTrade(keyBulldozer, BULLDOZER_NAME));
            changed = true;
        }
        if (lavawalkerEnabled && lavawalkerVillagerEnabled && random.nextDouble() < lavawalkerVillagerChance
                && !hasEnchantTrade(recipes, keyLavawalker)) {
            recipes.add(createLavawalkerBookTrade());
            changed = true;
        }
        if (magnetEnabled && magnetVillagerEnabled && random.nextDouble() < magnetVillagerChance
                && !hasEnchantTrade(recipes, keyMagnet)) {
            recipes.add(createBookTrade(keyMagnet, MAGNET_NAME));
            changed = true;
        }
        if (changed) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Book trade: 24 emeralds plus a book, 12 uses, 10 villager XP per trade, a 0.05 price
     * multiplier, and XP orbs for the buyer.
     */
    private MerchantRecipe createBookTrade(NamespacedKey key, String name) {
        MerchantRecipe recipe = new MerchantRecipe(createEnchantedBook(key, name), 12);
        recipe.setVillagerExperience(10);
        recipe.setExperienceReward(true);
        recipe.setPriceMultiplier(0.05F);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 24));
        recipe.addIngredient(new ItemStack(Material.BOOK, 1));
        return recipe;
    }

    /**
     * Same terms as createBookTrade except 28 emeralds; the book's level is rolled inside
     * createLavawalkerBook.
     */
    private MerchantRecipe createLavawalkerBookTrade() {
        MerchantRecipe recipe = new MerchantRecipe(createLavawalkerBook(), 12);
        recipe.setVillagerExperience(10);
        recipe.setExperienceReward(true);
        recipe.setPriceMultiplier(0.05F);
        recipe.addIngredient(new ItemStack(Material.EMERALD, 28));
        recipe.addIngredient(new ItemStack(Material.BOOK, 1));
        return recipe;
    }

    /**
     * Both plain and enchanted book results are checked, so a trade whose result carries the flag
     * on either book type counts as a match.
     */
    private boolean hasEnchantTrade(List<MerchantRecipe> recipes, NamespacedKey key) {
        for (MerchantRecipe recipe : recipes) {
            ItemStack result = recipe.getResult();
            if (result.getType() != Material.ENCHANTED_BOOK && result.getType() != Material.BOOK) {
                continue;
            }
            if (hasCustomEnchant(result, key)) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!lavawalkerEnabled) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack boots = player.getInventory().getBoots();
        if (boots == null || boots.getType() == Material.AIR) {
            return;
        }
        if (!hasCustomEnchant(boots, keyLavawalker) || !isLavawalkerEnabled(boots)) {
            return;
        }
        // getBlock gives the block containing the feet, so center is the block the player stands
        // on or over.
        Block feet = player.getLocation().getBlock();
        Block center = feet.getRelative(0, -1, 0);
        int level = getLavawalkerLevel(boots);
        int radius = level == 1 ? 3 : 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Block target = center.getRelative(dx, 0, dz);
                if (target.getType() != Material.LAVA) {
                    continue;
                }
                // Flowing lava is left as it is; only source blocks become obsidian.
                if (!isSourceLava(target)) {
                    continue;
                }
                // The false argument skips physics, so neighbouring lava is not updated by the
                // change.
                target.setType(Material.OBSIDIAN, false);
                // Once a block is obsidian it no longer matches LAVA, so later moves never
                // schedule a second revert for it.
                if (!lavawalkerPermanent) {
                    scheduleLavaRevert(target);
                }
            }
        }
    }

    /**
     * A levelled lava block is a source only at level 0; a block data without a level counts as a
     * source.
     */
    private boolean isSourceLava(Block block) {
        if (block.getType() != Material.LAVA) {
            return false;
        }
        if (block.getBlockData() instanceof Levelled levelled) {
            return levelled.getLevel() == 0;
        }
        return true;
    }

    private void scheduleLavaRevert(Block block) {
        // Seconds become ticks at 20 per second, in long arithmetic: the default 10 seconds gives
        // a 200-tick delay.
        long delay = lavawalkerRevertSeconds * 20L;
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Reverts only while the block is still obsidian, so a block mined or replaced in the
            // meantime is left alone.
            if (block.getType() == Material.OBSIDIAN) {
                block.setType(Material.LAVA, false);
            }
        }, delay);
    }

    /**
     * The book carries only the presence flag and a gray label; its glint comes from being an
     * enchanted book.
     */
    private ItemStack createEnchantedBook(NamespacedKey key, String name) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();
        setCustomEnchant(meta, key);
        addLoreLine(meta, name);
        book.setItemMeta(meta);
        return book;
    }

    private ItemStack createLavawalkerBook() {
        // Level 1 or 2 with equal odds, stored as an integer and shown as a Roman numeral, e.g.
        // "Лаваходы II".
        int level = random.nextBoolean() ? 1 : 2;
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();
        setCustomEnchant(meta, keyLavawalker);
        meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
        addLoreLine(meta, LAVAWALKER_NAME + " " + toRoman(level));
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Rebuilds the label lines of a book carrying any custom flag: lines starting with a Russian
     * or English enchant name, or looking garbled, are removed, and one line per flag is added in
     * the fixed order auto-smelt, bulldozer, lavawalker with its level, magnet. Other lore lines
     * stay. Calling it again gives the same lore.
     */
    private void normalizeBookDisplay(ItemStack book) {
        if (book == null || book.getType() != Material.ENCHANTED_BOOK) {
            return;
        }
        ItemMeta meta = book.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean hasAuto = hasCustomEnchant(book, keyAutoSmelt);
        boolean hasBulldozer = hasCustomEnchant(book, keyBulldozer);
        boolean hasLava = hasCustomEnchant(book, keyLavawalker);
        boolean hasMagnet = hasCustomEnchant(book, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasLava && !hasMagnet) {
            return;
        }
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith(AUTOSMELT_NAME) || text.startsWith("AutoSmelt")
                    || text.startsWith(BULLDOZER_NAME) || text.startsWith("Bulldozer")
                    || text.startsWith(LAVAWALKER_NAME) || text.startsWith("Lavawalker")
                    || text.startsWith(MAGNET_NAME) || text.startsWith("Magnet")
                    || looksCorruptedRussian(text);
        });
        if (hasAuto) {
            lore.add(grayPlain(AUTOSMELT_NAME));
        }
        if (hasBulldozer) {
            lore.add(grayPlain(BULLDOZER_NAME));
        }
        if (hasLava) {
            int level = getLavawalkerLevel(book);
            lore.add(grayPlain(LAVAWALKER_NAME + " " + toRoman(level)));
        }
        if (hasMagnet) {
            lore.add(grayPlain(MAGNET_NAME));
        }
        meta.lore(lore);
        book.setItemMeta(meta);
    }

    /**
     * Brings an item in line with the current format. Books go to normalizeBookDisplay; lavawalker
     * boots and tools carrying tool enchants get any missing state flag inferred from older lore,
     * then fresh status lines and the glint. Items with none of the flags are not changed.
     */
    private void updateExistingItemDisplay(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        if (item.getType() == Material.ENCHANTED_BOOK) {
            normalizeBookDisplay(item);
            return;
        }
        if (isBoots(item.getType())) {
            if (!hasCustomEnchant(item, keyLavawalker)) {
                return;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            // Existing state flags are never overwritten, so repeated passes keep whatever the
            // player last toggled.
            if (!meta.getPersistentDataContainer().has(keyLavawalkerEnabled, PersistentDataType.BYTE)) {
                boolean enabled = parseEnabledFromLore(meta, LAVAWALKER_NAME + ":", "Lavawalker:");
                meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
            }
            if (!meta.getPersistentDataContainer().has(keyLavawalkerLevel, PersistentDataType.INTEGER)) {
                // The level is read from the unprefixed name, since the level appears as "Лаваходы
                // II" rather than after a colon.
                int level = parseLevelFromLore(meta, LAVAWALKER_NAME, "Lavawalker");
                meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
            }
            // The meta is stored before the lore update because that update reads a fresh meta
            // from the item and writes it back; storing afterwards would replace the lore it
            // wrote.
            item.setItemMeta(meta);
            updateLavawalkerLore(item, isLavawalkerEnabled(item));
            applyCustomEnchantGlint(item);
            return;
        }
        if (!isTool(item.getType())) {
            return;
        }
        boolean hasAuto = hasCustomEnchant(item, keyAutoSmelt);
        boolean hasBulldozer = hasCustomEnchant(item, keyBulldozer);
        boolean hasMagnet = hasCustomEnchant(item, keyMagnet);
        if (!hasAuto && !hasBulldozer && !hasMagnet) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        // State flags are filled only for enchants the tool actually carries, so a tool with only
        // magnet gets no auto-smelt state.
        if (hasAuto && !meta.getPersistentDataContainer().has(keyAutoSmeltEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, AUTOSMELT_NAME + ":", "AutoSmelt:");
            meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        if (hasBulldozer && !meta.getPersistentDataContainer().has(keyBulldozerEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, BULLDOZER_NAME + ":", "Bulldozer:");
            meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        if (hasMagnet && !meta.getPersistentDataContainer().has(keyMagnetEnabled, PersistentDataType.BYTE)) {
            boolean enabled = parseEnabledFromLore(meta, MAGNET_NAME + ":", "Magnet:");
            meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        }
        item.setItemMeta(meta);
        if (hasAuto) {
            updateAutoSmeltLore(item, isAutoSmeltEnabled(item));
        }
        if (hasBulldozer) {
            updateBulldozerModeLore(item, isBulldozerEnabled(item));
        }
        if (hasMagnet) {
            updateMagnetLore(item, isMagnetEnabled(item));
        }
        applyCustomEnchantGlint(item);
    }

    /**
     * Scans lore for the first line starting with either prefix that contains an off or on word:
     * "Магнит: Выкл" gives false and "Magnet: On" gives true. Off words are tested before on words
     * within a line. No lore, no matching line or a matching line with neither word gives true,
     * the same default the is…Enabled readers use.
     */
    private boolean parseEnabledFromLore(ItemMeta meta, String ruPrefix, String enPrefix) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            return true;
        }
        for (Component component : lore) {
            String text = plainText.serialize(component);
            if (!text.startsWith(ruPrefix) && !text.startsWith(enPrefix)) {
                continue;
            }
            if (text.contains(DISABLED_TEXT) || text.contains("Off")) {
                return false;
            }
            if (text.contains(ENABLED_TEXT) || text.contains("On")) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns 2 when a line starting with either prefix contains "II", otherwise 1; "Лаваходы III"
     * therefore also reads as 2. No lore gives 1.
     */
    private int parseLevelFromLore(ItemMeta meta, String ruPrefix, String enPrefix) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            return 1;
        }
        for (Component component : lore) {
            String text = plainText.serialize(component);
            if (!text.startsWith(ruPrefix) && !text.startsWith(enPrefix)) {
                continue;
            }
            if (text.contains("II")) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Prefers the stored integer, falls back to lore, then clamps into 1..2: a stored 5 becomes 2
     * and a stored 0 becomes 1, so the walking radius is always 3 or 5.
     */
    private int getLavawalkerLevel(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 1;
        }
        Integer level = meta.getPersistentDataContainer().get(keyLavawalkerLevel, PersistentDataType.INTEGER);
        if (level == null) {
            level = parseLevelFromLore(meta, LAVAWALKER_NAME, "Lavawalker");
        }
        return Math.max(1, Math.min(2, level));
    }

    private void updateOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerInventories(player);
        }
    }

    /**
     * Runs every slot of the player inventory, armor and off hand included, then the ender chest,
     * through updateExistingItemDisplay. Each stack is written back with setItem so the update
     * reaches the inventory.
     */
    private void updatePlayerInventories(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) {
                continue;
            }
            updateExistingItemDisplay(item);
            inv.setItem(i, item);
        }
        Inventory ender = player.getEnderChest();
        for (int i = 0; i < ender.getSize(); i++) {
            ItemStack item = ender.getItem(i);
            if (item == null) {
                continue;
            }
            updateExistingItemDisplay(item);
            ender.setItem(i, item);
        }
    }

    /**
     * Tests presence only: a flag stored as 0 still counts as having the enchant.
     */
    private boolean hasCustomEnchant(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        return meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    private void setCustomEnchant(ItemMeta meta, NamespacedKey key) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Turns the glint on for any item carrying one of the four flags so it shines without vanilla
     * enchantments. This method never turns the glint off.
     */
    private void applyCustomEnchantGlint(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        if (hasCustomEnchant(item, keyAutoSmelt) || hasCustomEnchant(item, keyBulldozer)
                || hasCustomEnchant(item, keyLavawalker) || hasCustomEnchant(item, keyMagnet)) {
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
    }

    /**
     * Adds the line only if no lore line already reads exactly the same in plain text, so repeated
     * calls do not stack labels.
     */
    private void addLoreLine(ItemMeta meta, String line) {
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        if (!loreContains(lore, line)) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
    }

    private boolean loreContains(List<Component> lore, String line) {
        for (Component component : lore) {
            if (line.equals(plainText.serialize(component))) {
                return true;
            }
        }
        return false;
    }

    // Detects UTF-8 text that was decoded with a single-byte charset (mojibake)
    private boolean looksCorruptedRussian(String text) {
        return text.indexOf('\u00D0') >= 0 || text.indexOf('\u00D1') >= 0 || text.indexOf('\u00C3') >= 0;
    }

    /**
     * No meta or no stored value means on; any stored value other than 1 means off.
     */
    private boolean isBulldozerEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyBulldozerEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyBulldozerEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Only the state flag changes; callers update the lore separately.
     */
    private void setBulldozerEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Replaces the tool's bulldozer status line. The cleanup removes every line starting with
     * either name, which also takes the old status line, so the result is one "Бульдозер:
     * Вкл/Выкл" line at the end of the lore.
     */
    private void updateBulldozerModeLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = BULLDOZER_NAME + ": ";
        String line = prefix + (enabled ? ENABLED_TEXT : DISABLED_TEXT);
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        // The garbled-text check also removes damaged versions of other labels from this item's
        // lore.
        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("Bulldozer") || text.startsWith(BULLDOZER_NAME)
                    || looksCorruptedRussian(text);
        });
        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * No meta or no stored value means on; any stored value other than 1 means off.
     */
    private boolean isAutoSmeltEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyAutoSmeltEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyAutoSmeltEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Only the state flag changes; callers update the lore separately.
     */
    private void setAutoSmeltEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Replaces the auto-smelt status line the same way: every old label line is removed and one
     * "Автоплавка: Вкл/Выкл" line ends up at the end of the lore.
     */
    private void updateAutoSmeltLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = AUTOSMELT_NAME + ": ";
        String line = prefix + (enabled ? ENABLED_TEXT : DISABLED_TEXT);
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith("AutoSmelt") || text.startsWith(AUTOSMELT_NAME)
                    || looksCorruptedRussian(text);
        });
        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * No meta or no stored value means on; any stored value other than 1 means off.
     */
    private boolean isMagnetEnabled(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyMagnetEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyMagnetEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Only the state flag changes; callers update the lore separately.
     */
    private void setMagnetEnabled(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        tool.setItemMeta(meta);
    }

    /**
     * Replaces the magnet status line: every line starting with either name is removed and one
     * "Магнит: Вкл/Выкл" line ends up at the end.
     */
    private void updateMagnetLore(ItemStack tool, boolean enabled) {
        ItemMeta meta = tool.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = MAGNET_NAME + ": ";
        String line = prefix + (enabled ? ENABLED_TEXT : DISABLED_TEXT);
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith(MAGNET_NAME) || text.startsWith("Magnet")
                    || looksCorruptedRussian(text);
        });
        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        tool.setItemMeta(meta);
    }

    /**
     * No meta or no stored value means on; any stored value other than 1 means off.
     */
    private boolean isLavawalkerEnabled(ItemStack boots) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return true;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(keyLavawalkerEnabled, PersistentDataType.BYTE)) {
            return true;
        }
        Byte value = pdc.get(keyLavawalkerEnabled, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Only the state flag changes; callers update the lore separately.
     */
    private void setLavawalkerEnabled(ItemStack boots, boolean enabled) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        boots.setItemMeta(meta);
    }

    /**
     * Replaces the boots' status line. The level is not shown here: a label such as "Лаваходы II"
     * from a book also starts with the name and is removed, while the level stays in item data.
     */
    private void updateLavawalkerLore(ItemStack boots, boolean enabled) {
        ItemMeta meta = boots.getItemMeta();
        if (meta == null) {
            return;
        }
        String prefix = LAVAWALKER_NAME + ": ";
        String line = prefix + (enabled ? ENABLED_TEXT : DISABLED_TEXT);
        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        lore.removeIf(component -> {
            String text = plainText.serialize(component);
            return text.startsWith(LAVAWALKER_NAME) || text.startsWith("Lavawalker")
                    || looksCorruptedRussian(text);
        });
        boolean replaced = false;
        for (int i = 0; i < lore.size(); i++) {
            String text = plainText.serialize(lore.get(i));
            if (text.startsWith(prefix)) {
                lore.set(i, grayPlain(line));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lore.add(grayPlain(line));
        }
        meta.lore(lore);
        boots.setItemMeta(meta);
    }

    private Component grayPlain(String text) {
        // Italic is turned off explicitly because the client shows lore in italics unless told
        // otherwise.
        return Component.text(text, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    private Component plainName(String text) {
        // Same italic reset for display names, without a colour.
        return Component.text(text).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Levels 1 to 5 become numerals; any other value is shown as plain digits.
     */
    private String toRoman(int level) {
        switch (level) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            default:
                return String.valueOf(level);
        }
    }

    /**
     * Builds a one-row menu with the player as holder, one button per enchant the tool carries in
     * the order auto-smelt, bulldozer, magnet. The buttons show the state at opening time, while
     * clicks act on whatever is in the main hand at the moment of the click.
     */
    private void openModeMenu(Player player, ItemStack tool, boolean hasAuto, boolean hasBulldozer, boolean hasMagnet) {
        Inventory inv = Bukkit.createInventory(player, 9, Component.text(MENU_TITLE));
        List<ItemStack> toggles = new ArrayList<>();
        if (hasAuto) {
            toggles.add(createToggleItem(Material.FURNACE, AUTOSMELT_NAME, isAutoSmeltEnabled(tool), "auto_smelt"));
        }
        if (hasBulldozer) {
            toggles.add(createToggleItem(Material.IRON_PICKAXE, BULLDOZER_NAME, isBulldozerEnabled(tool), "bulldozer"));
        }
        if (hasMagnet) {
            toggles.add(createToggleItem(Material.ENDER_PEARL, MAGNET_NAME, isMagnetEnabled(tool), "magnet"));
        }
        // Centres the buttons in the nine slots: one goes to slot 4, two to 3 and 5, three to 2, 4
        // and 6.
        int[] slots = centeredToggleSlots(toggles.size());
        for (int i = 0; i < toggles.size(); i++) {
            inv.setItem(slots[i], toggles.get(i));
        }
        player.openInventory(inv);
    }

    /**
     * Counts outside 1..3 yield no slots; openModeMenu only opens the menu when at least one
     * enchant is present.
     */
    private int[] centeredToggleSlots(int count) {
        switch (count) {
            case 1:
                return new int[] {4};
            case 2:
                return new int[] {3, 5};
            case 3:
                return new int[] {2, 4, 6};
            default:
                return new int[] {};
        }
    }

    /**
     * The single lavawalker button sits in the centre slot.
     */
    private void openBootsMenu(Player player, ItemStack boots, boolean hasLavawalker) {
        Inventory inv = Bukkit.createInventory(player, 9, Component.text(BOOTS_MENU_TITLE));
        if (hasLavawalker) {
            inv.setItem(4, createToggleItem(Material.LAVA_BUCKET, LAVAWALKER_NAME,
                    isLavawalkerEnabled(boots), "lavawalker"));
        }
        player.openInventory(inv);
    }

    /**
     * The action string is what onInventoryClick dispatches on; it must match one of "auto_smelt",
     * "bulldozer", "magnet" or "lavawalker" to flip anything.
     */
    private ItemStack createToggleItem(Material material, String name, boolean enabled, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plainName(name));
        List<Component> lore = new ArrayList<>();
        lore.add(grayPlain("Статус: " + (enabled ? ENABLED_TEXT : DISABLED_TEXT)));
        lore.add(grayPlain("Нажми чтобы переключить"));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(keyMenuAction, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String title = event.getView().title() == null ? "" : plainText.serialize(event.getView().title());
        if (!MENU_TITLE.equals(title) && !BOOTS_MENU_TITLE.equals(title)) {
            return;
        }
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) {
            return;
        }
        // Decorative or foreign items without the action tag do nothing.
        String action = meta.getPersistentDataContainer().get(keyMenuAction, PersistentDataType.STRING);
        if (action == null) {
            return;
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return;
        }
        // The boots toggle is tried first, since boots are not tools and would otherwise be
        // rejected by the tool check.
        if ("lavawalker".equals(action) && isBoots(tool.getType()) && hasCustomEnchant(tool, keyLavawalker)) {
            boolean enabled = !isLavawalkerEnabled(tool);
            // The state is stored before the lore update, because that update reads the item's
            // meta again and must see the new value.
            setLavawalkerEnabled(tool, enabled);
            updateLavawalkerLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(), createToggleItem(Material.LAVA_BUCKET,
                    LAVAWALKER_NAME, enabled, "lavawalker"));
            return;
        }
        if (!isTool(tool.getType())) {
            return;
        }
        // An action only applies when the held tool carries that enchant; a button left from
        // another item does nothing.
        if ("auto_smelt".equals(action) && hasCustomEnchant(tool, keyAutoSmelt)) {
            boolean enabled = !isAutoSmeltEnabled(tool);
            setAutoSmeltEnabled(tool, enabled);
            updateAutoSmeltLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(), createToggleItem(Material.FURNACE,
                    AUTOSMELT_NAME, enabled, "auto_smelt"));
        } else if ("bulldozer".equals(action) && hasCustomEnchant(tool, keyBulldozer)) {
            boolean enabled = !isBulldozerEnabled(tool);
            setBulldozerEnabled(tool, enabled);
            updateBulldozerModeLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(), createToggleItem(Material.IRON_PICKAXE,
                    BULLDOZER_NAME, enabled, "bulldozer"));
        } else if ("magnet".equals(action) && hasCustomEnchant(tool, keyMagnet)) {
            boolean enabled = !isMagnetEnabled(tool);
            setMagnetEnabled(tool, enabled);
            updateMagnetLore(tool, enabled);
            event.getInventory().setItem(event.getSlot(), createToggleItem(Material.ENDER_PEARL,
                    MAGNET_NAME, enabled, "magnet"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager)) {
            return;
        }
        if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
            return;
        }
        updateLibrarianRecipes(villager);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        updatePlayerInventories(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack left = event.getInventory().getItem(0);
        ItemStack right = event.getInventory().getItem(1);
        if (left == null || right == null) {
            return;
        }
        boolean leftIsBoots = isBoots(left.getType());
        boolean leftIsTool = isTool(left.getType());
        if (!leftIsBoots && !leftIsTool) {
            return;
        }
        // The right item's flags are read whatever its type, so any item carrying them can act as
        // the book.
        boolean bookAuto = hasCustomEnchant(right, keyAutoSmelt);
        boolean bookBulldozer = hasCustomEnchant(right, keyBulldozer);
        boolean bookMagnet = hasCustomEnchant(right, keyMagnet);
        boolean bookLava = hasCustomEnchant(right, keyLavawalker);
        if (!bookAuto && !bookBulldozer && !bookMagnet && !bookLava) {
            return;
        }
        if (bookLava && !leftIsBoots) {
            return;
        }
        if ((bookAuto || bookBulldozer || bookMagnet) && !leftIsTool) {
            return;
        }
        ItemStack result = left.clone();
        ItemMeta meta = result.getItemMeta();
        if (bookAuto) {
            setCustomEnchant(meta, keyAutoSmelt);
            meta.getPersistentDataContainer().set(keyAutoSmeltEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookBulldozer) {
            setCustomEnchant(meta, keyBulldozer);
            meta.getPersistentDataContainer().set(keyBulldozerEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookMagnet) {
            setCustomEnchant(meta, keyMagnet);
            meta.getPersistentDataContainer().set(keyMagnetEnabled, PersistentDataType.BYTE, (byte) 1);
        }
        if (bookLava) {
            setCustomEnchant(meta, keyLavawalker);
            meta.getPersistentDataContainer().set(keyLavawalkerEnabled, PersistentDataType.BYTE, (byte) 1);
            // The level comes from the right item, falling back to its lore and then to 1.
            int level = getLavawalkerLevel(right);
            meta.getPersistentDataContainer().set(keyLavawalkerLevel, PersistentDataType.INTEGER, level);
        }
        // Meta is stored before the lore updates, which each re-read and re-store the item's meta.
        result.setItemMeta(meta);
        if (bookAuto) {
            updateAutoSmeltLore(result, true);
        }
        if (bookBulldozer) {
            updateBulldozerModeLore(result, true);
        }
        if (bookMagnet) {
            updateMagnetLore(result, true);
        }
        if (bookLava) {
            updateLavawalkerLore(result, true);
        }
        applyCustomEnchantGlint(result);
        event.setResult(result);
        // A fixed cost replaces the vanilla cost for this result.
        event.getInventory().setRepairCost(5);
    }

    /**
     * Visits every librarian among the entities currently loaded in each world; villagers in
     * unloaded chunks are handled later, when a player right-clicks them.
     */
    private void updateExistingLibrarians() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Villager villager)) {
                    continue;
                }
                if (villager.getProfession() != Villager.Profession.LIBRARIAN) {
                    continue;
                }
                updateLibrarianRecipes(villager);
            }
        }
    }

    /**
     * Rebuilds every trade whose result is an enchanted book with a custom flag, using the
     * normalized book as the new result and keeping uses, price and ingredients. Reward XP is
     * turned on and villager XP is set to 10 when not positive. Other trades are left in place,
     * and the villager is updated only if at least one trade was rebuilt.
     */
    private void updateLibrarianRecipes(Villager villager) {
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        boolean changed = false;
        for (int i = 0; i < recipes.size(); i++) {
            MerchantRecipe recipe = recipes.get(i);
            ItemStack result = recipe.getResult();
            if (result == null || result.getType() != Material.ENCHANTED_BOOK) {
                continue;
            }
            if (!hasCustomEnchant(result, keyAutoSmelt) && !hasCustomEnchant(result, keyBulldozer)
                    && !hasCustomEnchant(result, keyLavawalker) && !hasCustomEnchant(result, keyMagnet)) {
                continue;
            }
            normalizeBookDisplay(result);
            // A MerchantRecipe receives its result only through the constructor, so a changed
            // result needs a new recipe object.
            MerchantRecipe updated = copyRecipeWithResult(recipe, result);
            if (!updated.hasExperienceReward()) {
                updated.setExperienceReward(true);
            }
            if (updated.getVillagerExperience() <= 0) {
                updated.setVillagerExperience(10);
            }
            recipes.set(i, updated);
            changed = true;
        }
        if (changed) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Copies max uses, uses, price multiplier, villager XP, the reward flag and ingredients;
     * fields not set here take MerchantRecipe's defaults.
     */
    private MerchantRecipe copyRecipeWithResult(MerchantRecipe original, ItemStack result) {
        MerchantRecipe recipe = new MerchantRecipe(result, original.getMaxUses());
        recipe.setUses(original.getUses());
        recipe.setPriceMultiplier(original.getPriceMultiplier());
        recipe.setVillagerExperience(original.getVillagerExperience());
        recipe.setExperienceReward(original.hasExperienceReward());
        recipe.setIngredients(original.getIngredients());
        return recipe;
    }

    private String blockKey(Block block) {
        // Includes the world UID so equal coordinates in different worlds give different keys,
        // e.g. "<uid>:10:64:-3".
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }
}
