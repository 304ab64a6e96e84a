// Stand-in for JEI's RecipeType (mezz.jei.api.recipe); written from the mod's callers.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    @Override
    public String toString() {
        return "RecipeType[" + uid + "]";
    }
}
