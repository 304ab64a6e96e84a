// Stand-in for MineColonies' CraftingModuleView (com.minecolonies.core.colony.buildings.moduleviews); written from the mod's callers.
package com.minecolonies.core.colony.buildings.moduleviews;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;

/** The client's copy of a crafting module: its recipes in module order. */
public class CraftingModuleView implements IBuildingModuleView {
    private final IBuildingView buildingView;
    private BuildingEntry.ModuleProducer<?, ?> producer;
    private final List<IRecipeStorage> recipes = new ArrayList<>();
    private final List<IRecipeStorage> disabledRecipes = new ArrayList<>();
    private boolean recipeAlterationAllowed = true;

    public CraftingModuleView(IBuildingView buildingView, BuildingEntry.ModuleProducer<?, ?> producer) {
        this.buildingView = buildingView;
        this.producer = producer;
    }

    /** Host: copies the server module's state, as the module's sync packet would. */
    public void syncFrom(AbstractCraftingBuildingModule module) {
        producer = module.getProducer();
        recipeAlterationAllowed = module.isRecipeAlterationAllowed();
        recipes.clear();
        disabledRecipes.clear();
        // This stub looks up each storage by token in the global recipe manager and drops unknown
        // tokens, while the real view reads the storages from the module's sync packet.
        for (IToken<?> token : module.getRecipes()) {
            IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
            if (storage == null) continue;
            recipes.add(storage);
            if (module.getDisabledRecipes().contains(token)) disabledRecipes.add(storage);
        }
    }

    @Override public BuildingEntry.ModuleProducer<?, ?> getProducer() { return producer; }
    @Override public IBuildingView getBuildingView() { return buildingView; }
    public boolean isRecipeAlterationAllowed() { return recipeAlterationAllowed; }
    public List<IRecipeStorage> getRecipes() { return recipes; }
}
