package com.minecolonies.api.crafting;

public class RecipeStorage {
}
