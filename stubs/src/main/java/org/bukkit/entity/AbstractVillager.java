/* Stand-in for the Paper server API (not the real server): a merchant with a list of trades. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.MerchantRecipe;

public abstract class AbstractVillager extends Entity {
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public List<MerchantRecipe> getRecipes() {
        return List.copyOf(recipes);
    }

    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }
}
