// Stand-in for MineColonies' IWareHouse (com.minecolonies.api.colony.buildings.workerbuildings); written from the mod's callers.
package com.minecolonies.api.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.buildings.IBuilding;

public interface IWareHouse extends IBuilding {
}
