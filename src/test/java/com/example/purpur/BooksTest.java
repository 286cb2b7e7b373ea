/*
 * Checks the plug-in's enchanted books end to end. It covers librarian book trades, which appear
 * when a villager acquires a trade or is right-clicked, and anvil combining, which puts a book's
 * key and mode flag on a tool or boots. It also covers join-time migration, which turns old lore
 * into stored flags and rewritten Russian lore. Each test writes a config if needed, calls load(),
 * fires events through the server, and reads back persistent-data flags and plain-text lore.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;

class BooksTest extends ServerTestBase {
    /**
     * Every villager spawns at (2, 64, 2), and its profession is set inside the spawn callback
     * before the method returns.
     */
    private Villager villager(Villager.Profession profession) {
        return world.spawn(new Location(world, 2, 64, 2), Villager.class, v -> v.setProfession(profession));
    }

    private void acquireTrade(Villager villager) {
        // Fires the trade event with a plain book recipe of 12 max uses. The farmer case shows
        // that this recipe is never added to getRecipes(), so every trade counted comes from the
        // plug-in.
        call(new VillagerAcquireTradeEvent(villager, new MerchantRecipe(new ItemStack(Material.BOOK), 12)));
    }

    /**
     * Fills both anvil slots and fires PrepareAnvilEvent, whose result the plug-in sets. A match
     * must also set repair cost 5 and a refusal must leave it 0. That is checked before the result
     * is returned, and the result is null when nothing matched.
     */
    private ItemStack combine(ItemStack left, ItemStack right) {
        AnvilInventory anvil = new AnvilInventory();
        anvil.setItem(0, left);
        anvil.setItem(1, right);
        PrepareAnvilEvent prepare = new PrepareAnvilEvent(anvil);
        call(prepare);
        assertEquals(prepare.getResult() == null ? 0 : 5, anvil.getRepairCost());
        return prepare.getResult();
    }

    @Test
    void librarianGetsABookTradeForEachEnchantThatRolls() throws Exception {
        // Chance 1.0 makes every enchant roll, so the list has a fixed length and order:
        // autosmelt, bulldozer, lavawalker, magnet.
        writeConfig("enchants: {autosmelt: {chance: 1.0}, bulldozer: {chance: 1.0}, lavawalker: {chance: 1.0}, magnet: {chance: 1.0}}");
        load();
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        acquireTrade(librarian);
        List<MerchantRecipe> trades = librarian.getRecipes();
        assertEquals(4, trades.size());
        MerchantRecipe autoSmelt = trades.get(0);
        assertEquals((byte) 1, flag(autoSmelt.getResult(), "auto_smelt"));
        assertEquals(List.of("Автоплавка"), lore(autoSmelt.getResult()));
        assertEquals(12, autoSmelt.getMaxUses());
        assertEquals(List.of("EMERALD x24", "BOOK x1"), describe(autoSmelt.getIngredients()));
        // The lavawalker level is rolled, so 1 or 2 is accepted and the expected lore is built
        // from it: level 2 gives "Лаваходы II". Its price is 28 emeralds against autosmelt's 24.
        ItemStack lavaBook = trades.get(2).getResult();
        int level = lavawalkerLevel(lavaBook);
        assertTrue(level == 1 || level == 2);
        assertEquals(List.of("Лаваходы " + "I".repeat(level)), lore(lavaBook));
        assertEquals(List.of("EMERALD x28", "BOOK x1"), describe(trades.get(2).getIngredients()));
        assertEquals(List.of("Магнит"), lore(trades.get(3).getResult()));
    }

    @Test
    void noEnchantTwiceNoneDisabledAndOnlyLibrarians() throws Exception {
        writeConfig("enchants: {autosmelt: {chance: 1.0}, bulldozer: {chance: 1.0}, lavawalker: {chance: 1.0},"
                + " magnet: {chance: 1.0, enabled: false}}");
        load();
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        acquireTrade(librarian);
        acquireTrade(librarian);
        // Two acquisitions with three enabled enchants still give 3 trades. An enchant already on
        // offer is not added again, and magnet, with enabled: false, never rolls despite chance
        // 1.0.
        assertEquals(3, librarian.getRecipes().size());
        Villager farmer = villager(Villager.Profession.FARMER);
        acquireTrade(farmer);
        assertEquals(List.of(), farmer.getRecipes());
    }

    @Test
    void rightClickingALibrarianRebuildsItsBookTrades() throws Exception {
        load();
        Villager librarian = villager(Villager.Profession.LIBRARIAN);
        // An old-style bulldozer book trade whose uses, price multiplier and emerald cost the
        // rebuild must carry over.
        MerchantRecipe old = new MerchantRecipe(enchanted(Material.ENCHANTED_BOOK,
                List.of("Редкая", "Bulldozer", "\u00D0\u0091\u00D1\u0083"), "bulldozer"), 12);
        old.setUses(5);
        old.setPriceMultiplier(0.2F);
        old.addIngredient(new ItemStack(Material.EMERALD, 30));
        librarian.setRecipes(List.of(old));
        // A right-click alone triggers the rebuild; no trade event is fired.
        call(new PlayerInteractEntityEvent(player, librarian));
        MerchantRecipe rebuilt = librarian.getRecipes().get(0);
        assertEquals(List.of("Редкая", "Бульдозер"), lore(rebuilt.getResult()));
        // The uses (5), multiplier (0.2) and 30-emerald ingredient come from the old trade. Max
        // uses 12 and villager experience 10 are what the rebuilt trade must hold.
        assertEquals(List.of(5, 12, 10), List.of(rebuilt.getUses(), rebuilt.getMaxUses(), rebuilt.getVillagerExperience()));
        assertEquals(0.2F, rebuilt.getPriceMultiplier());
        assertEquals(List.of("EMERALD x30"), describe(rebuilt.getIngredients()));
    }

    @Test
    void anvilPutsTheBookOnTheItemWithItsModeOn() throws Exception {
        load();
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemStack result = combine(pickaxe, enchanted(Material.ENCHANTED_BOOK, List.of(), "magnet"));
        // The left-hand pickaxe never gains the key, so the result is a separate item.
        assertEquals((byte) 1, flag(result, "magnet"));
        assertEquals((byte) 1, flag(result, "magnet_enabled"));
        assertEquals(List.of("Магнит: Вкл"), lore(result));
        assertEquals(Boolean.TRUE, result.getItemMeta().getEnchantmentGlintOverride());
        assertNull(flag(pickaxe, "magnet"));

        ItemStack book = withLavawalkerLevel(enchanted(Material.ENCHANTED_BOOK, List.of(), "lavawalker"), 2);
        // A level-2 book must pass level 2 to the boots rather than reset to 1.
        assertEquals(2, lavawalkerLevel(combine(new ItemStack(Material.DIAMOND_BOOTS), book)));
    }

    @Test
    void aBookThatDoesNotSuitTheItemGivesNothing() throws Exception {
        load();
        ItemStack lavaBook = enchanted(Material.ENCHANTED_BOOK, List.of(), "lavawalker");
        ItemStack toolBook = enchanted(Material.ENCHANTED_BOOK, List.of(), "bulldozer");
        // Lavawalker is refused on a pickaxe, and bulldozer on boots and on a sword.
        assertNull(combine(new ItemStack(Material.DIAMOND_PICKAXE), lavaBook));
        assertNull(combine(new ItemStack(Material.DIAMOND_BOOTS), toolBook));
        assertNull(combine(new ItemStack(Material.DIAMOND_SWORD), toolBook));
    }

    @Test
    void joiningMigratesInventoryBootsAndEnderChestFromOldLore() throws Exception {
        load();
        Player joining = new Player(new Location(world, 0.5, 64, 0.5));
        // Old lore "Bulldozer: Off" must become bulldozer_enabled 0, while magnet, with no status
        // in its lore, defaults to on.
        ItemStack pickaxe = enchanted(Material.DIAMOND_PICKAXE, List.of("Bulldozer: Off"), "bulldozer", "magnet");
        ItemStack boots = enchanted(Material.DIAMOND_BOOTS, List.of("Лаваходы II"), "lavawalker");
        ItemStack book = enchanted(Material.ENCHANTED_BOOK, List.of("AutoSmelt"), "auto_smelt");
        joining.getInventory().setItem(3, pickaxe);
        joining.getInventory().setBoots(boots);
        // The ender chest is migrated too, not only the inventory and armour.
        joining.getEnderChest().setItem(0, book);
        server.join(joining);
        // These assertions read the same ItemStack objects that were placed, so migration must
        // change them in place.
        assertEquals(List.of((byte) 0, (byte) 1), List.of(flag(pickaxe, "bulldozer_enabled"), flag(pickaxe, "magnet_enabled")));
        assertEquals(List.of("Бульдозер: Выкл", "Магнит: Вкл"), lore(pickaxe));
        assertEquals(Boolean.TRUE, pickaxe.getItemMeta().getEnchantmentGlintOverride());
        assertEquals(2, lavawalkerLevel(boots));
        assertEquals(List.of("Лаваходы: Вкл"), lore(boots));
        assertEquals(List.of("Автоплавка"), lore(book));
    }

    @Test
    void migrationKeepsStoredValuesAndDefaultsToOnAndLevelOne() throws Exception {
        load();
        // enchanted() stores every listed key as byte 1, so bulldozer_enabled is already 1. That
        // stored value must beat the "Off" in the lore, giving "Бульдозер: Вкл".
        ItemStack pickaxe = enchanted(Material.DIAMOND_PICKAXE, List.of("Bulldozer: Off"), "bulldozer", "bulldozer_enabled");
        // Boots with neither lore nor a stored level must fall back to enabled 1 and level 1.
        ItemStack boots = enchanted(Material.DIAMOND_BOOTS, List.of(), "lavawalker");
        Player joining = new Player(new Location(world, 0.5, 64, 0.5));
        joining.getInventory().setItem(0, pickaxe);
        joining.getInventory().setBoots(boots);
        server.join(joining);
        assertEquals(List.of("Бульдозер: Вкл"), lore(pickaxe));
        assertEquals((byte) 1, flag(boots, "lavawalker_enabled"));
        assertEquals(1, lavawalkerLevel(boots));
    }
}
