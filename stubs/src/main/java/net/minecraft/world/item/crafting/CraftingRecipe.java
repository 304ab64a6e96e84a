package net.minecraft.world.item.crafting;

public interface CraftingRecipe {
}
