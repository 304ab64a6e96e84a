// Stand-in for MineColonies' AbstractModuleWindow (com.minecolonies.core.client.gui); written from the mod's callers.
package com.minecolonies.core.client.gui;

import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;

public abstract class AbstractModuleWindow extends AbstractBuildingWindow {
    protected final IBuildingModuleView moduleView;

    protected AbstractModuleWindow(IBuildingModuleView moduleView) {
        super(moduleView.getBuildingView());
        this.moduleView = moduleView;
    }
}
