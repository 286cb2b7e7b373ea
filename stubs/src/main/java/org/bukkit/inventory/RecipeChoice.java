/* Stand-in for the Paper server API (not the real server): what a recipe input accepts: any of some materials, or exact stacks. */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            // An empty choice list is accepted here; Bukkit rejects it.
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }

    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this.choices = List.of(choices);
        }

        public List<ItemStack> getChoices() {
            return choices;
        }
    }
}
