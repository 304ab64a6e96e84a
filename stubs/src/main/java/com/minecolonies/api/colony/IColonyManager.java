// Stand-in for MineColonies' IColonyManager (com.minecolonies.api.colony); written from the mod's callers.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.ColonyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() { return ColonyManager.getInstance(); }

    /** The building at exactly this position in a colony of this world, or null. */
    IBuilding getBuilding(Level level, BlockPos pos);

    IColony getColonyByWorld(int id, Level level);

    List<IColony> getAllColonies();

    IRecipeManager getRecipeManager();
}
