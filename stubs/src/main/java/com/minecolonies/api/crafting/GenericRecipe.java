package com.minecolonies.api.crafting;

public class GenericRecipe {
}
