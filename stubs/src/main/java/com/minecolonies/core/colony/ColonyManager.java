// Stand-in for MineColonies' ColonyManager (com.minecolonies.core.colony); written from the mod's callers.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.crafting.RecipeManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Holds the colonies and the global recipe manager; survives a server restart unless the host resets it. */
public final class ColonyManager implements IColonyManager {
    private static ColonyManager instance = new ColonyManager();

    private final List<IColony> colonies = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();

    public static ColonyManager getInstance() { return instance; }

    /** Host: forget every colony and recipe. */
    public static void reset() { instance = new ColonyManager(); }

    /** Host: registers a colony. */
    public <C extends IColony> C addColony(C colony) {
        colonies.add(colony);
        return colony;
    }

    @Override
    public IBuilding getBuilding(Level level, BlockPos pos) {
        for (IColony colony : colonies) {
            if (colony.getWorld() != level) continue;
            IBuilding building = colony.getServerBuildingManager().getBuilding(pos);
            if (building != null) return building;
        }
        return null;
    }

    @Override
    public IColony getColonyByWorld(int id, Level level) {
        for (IColony colony : colonies) if (colony.getID() == id && colony.getWorld() == level) return colony;
        return null;
    }

    @Override
    public List<IColony> getAllColonies() { return List.copyOf(colonies); }

    @Override
    public IRecipeManager getRecipeManager() { return recipeManager; }
}
