// Stand-in for MineColonies' MultiOutputRecipe (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

/** The type of a storage that has alternate outputs. */
public class MultiOutputRecipe extends AbstractRecipeType<IRecipeStorage> {
    public MultiOutputRecipe(IRecipeStorage recipe) { super(recipe); }
}
