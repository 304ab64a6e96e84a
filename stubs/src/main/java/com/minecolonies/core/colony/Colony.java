// Stand-in for MineColonies' Colony (com.minecolonies.core.colony); written from the mod's callers.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.managers.RegisteredStructureManager;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.colony.requestsystem.management.StandardRequestManager;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Every manager here starts empty and nothing ever ticks it, while the real colony loads its
 * managers from saved data and ticks them with the world.
 */
public class Colony implements IColony {
    private final int id;
    private final Level world;
    private final Permissions permissions = new Permissions();
    private final ResearchManager researchManager = new ResearchManager();
    private final RegisteredStructureManager buildingManager = new RegisteredStructureManager();
    private final StandardRequestManager requestManager = new StandardRequestManager();

    public Colony(int id, Level world) {
        this.id = id;
        this.world = world;
    }

    @Override public int getID() { return id; }
    @Override public Level getWorld() { return world; }
    @Override public ResourceKey<Level> getDimension() { return world.m_46472_(); }
    @Override public Permissions getPermissions() { return permissions; }
    @Override public ResearchManager getResearchManager() { return researchManager; }
    @Override public RegisteredStructureManager getServerBuildingManager() { return buildingManager; }
    @Override public StandardRequestManager getRequestManager() { return requestManager; }
}
