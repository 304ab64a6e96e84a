// Stand-in for MineColonies' RegisteredStructureManager (com.minecolonies.core.colony.managers); written from the mod's callers.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** The colony's buildings by position. */
public class RegisteredStructureManager {
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();

    /** Host: adds a building at its position. */
    public <B extends IBuilding> B addBuilding(B building) {
        buildings.put(building.getPosition(), building);
        return building;
    }

    public IBuilding getBuilding(BlockPos pos) { return buildings.get(pos); }

    public List<IWareHouse> getWareHouses() {
        List<IWareHouse> warehouses = new ArrayList<>();
        for (IBuilding building : buildings.values()) if (building instanceof IWareHouse warehouse) warehouses.add(warehouse);
        return warehouses;
    }
}
