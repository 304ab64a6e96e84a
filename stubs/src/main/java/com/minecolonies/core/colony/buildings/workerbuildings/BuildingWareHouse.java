// Stand-in for MineColonies' BuildingWareHouse (com.minecolonies.core.colony.buildings.workerbuildings); written from the mod's callers.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

/**
 * This stub adds nothing to its parent, while the real warehouse also manages its couriers.
 */
public class BuildingWareHouse extends AbstractBuilding implements IWareHouse {
    public BuildingWareHouse(IColony colony, BlockPos position) { super(colony, position); }
}
