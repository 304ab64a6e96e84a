// Stand-in for MineColonies' IBuildingModuleView (com.minecolonies.api.colony.buildings.modules); written from the mod's callers.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.buildings.views.IBuildingView;

public interface IBuildingModuleView {
    BuildingEntry.ModuleProducer<?, ?> getProducer();
    IBuildingView getBuildingView();
}
