// Stand-in for Minecraft's Recipe (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    /** getId. */
    ResourceLocation m_6423_();

    /** getType. */
    RecipeType<?> m_6671_();

    /** getResultItem. */
    ItemStack m_8043_(RegistryAccess registryAccess);

    /** canCraftInDimensions. */
    boolean m_8004_(int width, int height);

    /** getIngredients. */
    default NonNullList<Ingredient> m_7527_() { return NonNullList.of(Ingredient.EMPTY); }

    /** isSpecial. */
    default boolean m_5598_() { return false; }
}
