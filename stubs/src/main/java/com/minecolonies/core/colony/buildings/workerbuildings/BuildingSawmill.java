// Stand-in for MineColonies' BuildingSawmill (com.minecolonies.core.colony.buildings.workerbuildings); written from the mod's callers.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

/** The carpenter's hut, a crafting building. */
public class BuildingSawmill extends AbstractBuilding {
    public BuildingSawmill(IColony colony, BlockPos position) { super(colony, position); }
}
