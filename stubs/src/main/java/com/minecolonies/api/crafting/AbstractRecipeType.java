// Stand-in for MineColonies' AbstractRecipeType (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

public abstract class AbstractRecipeType<R extends IRecipeStorage> {
    protected final R recipe;

    protected AbstractRecipeType(R recipe) { this.recipe = recipe; }
}
