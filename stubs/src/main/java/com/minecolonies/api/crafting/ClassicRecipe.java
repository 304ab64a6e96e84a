// Stand-in for MineColonies' ClassicRecipe (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

public class ClassicRecipe extends AbstractRecipeType<IRecipeStorage> {
    public ClassicRecipe(IRecipeStorage recipe) { super(recipe); }
}
