// Stand-in for MineColonies' IColony (com.minecolonies.api.colony); written from the mod's callers.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.core.colony.managers.RegisteredStructureManager;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();
    Level getWorld();
    ResourceKey<Level> getDimension();
    Permissions getPermissions();
    ResearchManager getResearchManager();
    RegisteredStructureManager getServerBuildingManager();
    IRequestManager getRequestManager();
}
