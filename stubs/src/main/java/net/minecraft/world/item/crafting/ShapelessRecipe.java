package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}
