// Stand-in for Minecraft's CraftingRecipe (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> m_6671_() { return RecipeType.f_44107_; }
}
