// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting); holds the recipes the host adds.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    /** Host-level: adds (or replaces) a recipe under its id. */
    public void add(Recipe<?> recipe) { byId.put(recipe.m_6423_(), recipe); }

    /** byKey. */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    /** getAllRecipesFor. */
    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : byId.values()) if (recipe.m_6671_() == type) result.add((T) recipe);
        return result;
    }
}
