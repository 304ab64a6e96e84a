// Stand-in for Minecraft's RecipeType (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    /** CRAFTING. */
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>("crafting");

    private final String name;

    /** Host-level: another recipe type (e.g. to add a non-crafting recipe). */
    public RecipeType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
