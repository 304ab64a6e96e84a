/*
 * Mixin accessor that reads the building view from a MineColonies building window, letting code
 * outside the window class find which building that window shows.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.core.client.gui.AbstractBuildingWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractBuildingWindow.class)
public interface AbstractBuildingWindowAccessor
{
    @Accessor("buildingView")
    IBuildingView learnbyanalogy$getBuildingView();
}
