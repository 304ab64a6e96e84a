// Stand-in for MineColonies' IRecipeStorage (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public interface IRecipeStorage {
    List<ItemStorage> getInput();
    List<ItemStorage> getCleanedInput();
    ItemStack getPrimaryOutput();
    List<ItemStack> getSecondaryOutputs();
    List<ItemStack> getAlternateOutputs();
    List<ItemStack> getCraftingTools();
    int getGridSize();
    ResourceLocation getRecipeSource();
    AbstractRecipeType<IRecipeStorage> getRecipeType();
    IToken<?> getToken();
    IRecipeStorage getClassicForMultiOutput(Predicate<ItemStack> requiredOutput);

    /** Whether qty crafts can be made from the given inventories plus the building's handlers, after the existing requirements. */
    boolean canFullFillRecipe(int qty, Map<ItemStorage, Integer> existingRequirements, List<IItemHandler> citizen, IBuilding building);
}
