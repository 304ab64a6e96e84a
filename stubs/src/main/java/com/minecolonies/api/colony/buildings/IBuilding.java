// Stand-in for MineColonies' IBuilding (com.minecolonies.api.colony.buildings); written from the mod's callers.
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraftforge.items.IItemHandler;

public interface IBuilding {
    /** The building's id is its hut position. */
    BlockPos getID();
    BlockPos getPosition();
    IColony getColony();
    List<IItemHandler> getHandlers();
    Set<ICitizenData> getAllAssignedCitizen();
    <T extends IBuildingModule> List<T> getModulesByType(Class<T> type);
    void markDirty();
}
