// Stand-in for MineColonies' IBuildingView (com.minecolonies.api.colony.buildings.views); written from the mod's callers.
package com.minecolonies.api.colony.buildings.views;

import com.minecolonies.api.colony.IColonyView;

import net.minecraft.core.BlockPos;

public interface IBuildingView {
    IColonyView getColony();
    BlockPos getPosition();
}
