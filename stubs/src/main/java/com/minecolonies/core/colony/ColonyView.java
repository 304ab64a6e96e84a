// Stand-in for MineColonies' ColonyView (com.minecolonies.core.colony); written from the mod's callers.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyView;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a colony. */
public class ColonyView implements IColonyView {
    private final int id;
    private final ResourceKey<Level> dimension;

    public ColonyView(int id, ResourceKey<Level> dimension) {
        this.id = id;
        this.dimension = dimension;
    }

    /** Host: the view the server would send for this colony. */
    public static ColonyView of(IColony colony) { return new ColonyView(colony.getID(), colony.getDimension()); }

    @Override public int getID() { return id; }
    @Override public ResourceKey<Level> getDimension() { return dimension; }
}
