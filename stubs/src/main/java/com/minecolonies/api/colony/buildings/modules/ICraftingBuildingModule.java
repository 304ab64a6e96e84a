// Stand-in for MineColonies' ICraftingBuildingModule (com.minecolonies.api.colony.buildings.modules); written from the mod's callers.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public interface ICraftingBuildingModule extends IBuildingModule {
    boolean isVisible();
    Set<CraftingType> getSupportedCraftingTypes();
    boolean isRecipeCompatible(IGenericRecipe recipe);
    List<IToken<?>> getRecipes();
    boolean canRecipeBeAdded(IToken<?> token);
    boolean addRecipe(IToken<?> token);
    boolean holdsRecipe(IToken<?> token);
    IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation);
    void improveRecipe(IRecipeStorage recipe, int craftCounter, ICitizenData citizen);
}
