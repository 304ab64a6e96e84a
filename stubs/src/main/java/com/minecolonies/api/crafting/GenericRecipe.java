// Stand-in for MineColonies' GenericRecipe (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GenericRecipe implements IGenericRecipe {
    private final ResourceLocation recipeId;
    private final ItemStack output;
    private final List<List<ItemStack>> inputs;
    private final int gridSize;

    private GenericRecipe(ResourceLocation recipeId, ItemStack output, List<List<ItemStack>> inputs, int gridSize) {
        this.recipeId = recipeId;
        this.output = output;
        this.inputs = inputs;
        this.gridSize = gridSize;
    }

    public static Builder builder(IRecipeStorage storage) { return new Builder(storage); }

    @Override public ResourceLocation getRecipeId() { return recipeId; }
    @Override public ItemStack getPrimaryOutput() { return output; }
    @Override public List<List<ItemStack>> getInputs() { return inputs; }
    @Override public int getGridSize() { return gridSize; }

    public static class Builder {
        private final IRecipeStorage storage;

        private Builder(IRecipeStorage storage) { this.storage = storage; }

        public IGenericRecipe build() {
            List<List<ItemStack>> inputs = new ArrayList<>();
            for (ItemStorage in : storage.getCleanedInput()) {
                ItemStack stack = in.getItemStack().m_41777_();
                stack.m_41764_(in.getAmount());
                inputs.add(List.of(stack));
            }
            return new GenericRecipe(storage.getRecipeSource(), storage.getPrimaryOutput().m_41777_(), List.copyOf(inputs), storage.getGridSize());
        }
    }
}
