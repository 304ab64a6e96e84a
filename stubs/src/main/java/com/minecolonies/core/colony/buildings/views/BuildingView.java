// Stand-in for MineColonies' building view (com.minecolonies.core.colony.buildings.views); written from the mod's callers.
package com.minecolonies.core.colony.buildings.views;

import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;

import net.minecraft.core.BlockPos;

/** The client's copy of a building. */
public class BuildingView implements IBuildingView {
    private final IColonyView colony;
    private final BlockPos position;

    public BuildingView(IColonyView colony, BlockPos position) {
        this.colony = colony;
        this.position = position;
    }

    @Override public IColonyView getColony() { return colony; }
    @Override public BlockPos getPosition() { return position; }
}
