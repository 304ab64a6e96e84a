// Stand-in for Minecraft's CustomRecipe (net.minecraft.world.item.crafting): a special crafting recipe (e.g. map cloning).
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CustomRecipe implements CraftingRecipe {
    private final ResourceLocation id;

    public CustomRecipe(ResourceLocation id) { this.id = id; }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return ItemStack.f_41583_; }
    /**
     * A fixed two-cell minimum here; in the game each custom recipe sets its own size rule.
     */
    @Override public boolean m_8004_(int width, int height) { return width * height >= 2; }
    @Override public boolean m_5598_() { return true; }

    @Override public String toString() { return "CustomRecipe[" + id + "]"; }
}
