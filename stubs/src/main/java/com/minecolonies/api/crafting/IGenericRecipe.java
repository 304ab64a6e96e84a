// Stand-in for MineColonies' IGenericRecipe (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGenericRecipe {
    ResourceLocation getRecipeId();
    ItemStack getPrimaryOutput();
    List<List<ItemStack>> getInputs();
    int getGridSize();
}
