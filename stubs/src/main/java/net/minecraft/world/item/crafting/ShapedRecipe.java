// Stand-in for Minecraft's ShapedRecipe (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** ingredients are row by row, width * height of them (Ingredient.EMPTY for a blank cell). */
    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        // The size check belongs to this stub; the game's constructor does not check it, and there
        // is no matching or assembling here.
        if (ingredients.size() != width * height)
            throw new IllegalArgumentException("Expected " + width * height + " ingredients, got " + ingredients.size());
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int gridWidth, int gridHeight) { return gridWidth >= width && gridHeight >= height; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override public String toString() { return "ShapedRecipe[" + id + "]"; }
}
