/* Stand-in for the Paper server API (not the real server): a recipe that cooks one input choice into a result. */
package org.bukkit.inventory;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * There is no key, experience or cooking time, unlike Bukkit's recipe.
     */
    protected CookingRecipe(ItemStack result, RecipeChoice input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
