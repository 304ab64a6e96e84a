package com.minecolonies.api.crafting;

public interface IRecipeStorage {
}
