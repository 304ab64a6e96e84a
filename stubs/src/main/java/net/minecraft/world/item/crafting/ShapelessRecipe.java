// Stand-in for Minecraft's ShapelessRecipe (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game's ShapelessRecipe, there is no matching or assembling here; only id, result and
 * ingredients are kept.
 */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }
    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public boolean m_8004_(int width, int height) { return width * height >= ingredients.size(); }

    @Override public String toString() { return "ShapelessRecipe[" + id + "]"; }
}
