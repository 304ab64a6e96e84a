// Stand-in for MineColonies' CraftingType (com.minecolonies.api.crafting.registry); written from the mod's callers.
package com.minecolonies.api.crafting.registry;

import com.minecolonies.api.crafting.IGenericRecipe;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** A kind of crafting a module can do, deciding which recipes fit it. */
public class CraftingType {
    public static final CraftingType SMALL_CRAFTING = new CraftingType(new ResourceLocation("minecolonies", "smallcrafting"), r -> r.getGridSize() <= 2);
    public static final CraftingType LARGE_CRAFTING = new CraftingType(new ResourceLocation("minecolonies", "largecrafting"), r -> r.getGridSize() <= 3);

    private final ResourceLocation id;
    private final Predicate<IGenericRecipe> compatible;

    public CraftingType(ResourceLocation id, Predicate<IGenericRecipe> compatible) {
        this.id = id;
        this.compatible = compatible;
    }

    public ResourceLocation getId() { return id; }
    public boolean isRecipeCompatible(IGenericRecipe recipe) { return compatible.test(recipe); }

    @Override public String toString() { return String.valueOf(id); }
}
