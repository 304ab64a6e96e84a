// Stand-in for MineColonies' AbstractBuildingWindow (com.minecolonies.core.client.gui); written from the mod's callers.
package com.minecolonies.core.client.gui;

import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.buildings.views.IBuildingView;

public abstract class AbstractBuildingWindow extends BOWindow {
    protected final IBuildingView buildingView;

    protected AbstractBuildingWindow(IBuildingView buildingView) {
        super(190, 244);
        this.buildingView = buildingView;
    }
}
