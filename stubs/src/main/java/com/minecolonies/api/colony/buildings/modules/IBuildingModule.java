// Stand-in for MineColonies' IBuildingModule (com.minecolonies.api.colony.buildings.modules); written from the mod's callers.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;

public interface IBuildingModule {
    BuildingEntry.ModuleProducer<?, ?> getProducer();
    IBuilding getBuilding();
}
