// Stand-in for MineColonies' IRecipeManager (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Map;

/** The global recipe registry: one token per distinct storage. */
public interface IRecipeManager {
    Map<IToken<?>, IRecipeStorage> getRecipes();
    IToken<?> getRecipeId(IRecipeStorage storage);
    IToken<?> checkOrAddRecipe(IRecipeStorage storage);
    IRecipeStorage getRecipe(IToken<?> token);
}
