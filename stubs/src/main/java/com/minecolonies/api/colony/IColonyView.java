// Stand-in for MineColonies' IColonyView (com.minecolonies.api.colony); written from the mod's callers.
package com.minecolonies.api.colony;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColonyView {
    int getID();
    ResourceKey<Level> getDimension();
}
