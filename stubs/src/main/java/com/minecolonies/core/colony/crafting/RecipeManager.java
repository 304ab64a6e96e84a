// Stand-in for MineColonies' RecipeManager (com.minecolonies.core.colony.crafting); written from the mod's callers.
package com.minecolonies.core.colony.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Tokens to storages; a storage equal to a known one gets the known token. */
public class RecipeManager implements IRecipeManager {
    private final Map<IToken<?>, IRecipeStorage> recipes = new LinkedHashMap<>();

    @Override
    public Map<IToken<?>, IRecipeStorage> getRecipes() { return Collections.unmodifiableMap(recipes); }

    @Override
    public IToken<?> getRecipeId(IRecipeStorage storage) {
        for (Map.Entry<IToken<?>, IRecipeStorage> entry : recipes.entrySet()) {
            if (entry.getValue().equals(storage)) return entry.getKey();
        }
        return null;
    }

    @Override
    public IToken<?> checkOrAddRecipe(IRecipeStorage storage) {
        IToken<?> known = getRecipeId(storage);
        if (known != null) return known;
        recipes.put(storage.getToken(), storage);
        return storage.getToken();
    }

    @Override
    public IRecipeStorage getRecipe(IToken<?> token) { return recipes.get(token); }
}
