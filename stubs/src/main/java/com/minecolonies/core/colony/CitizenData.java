// Stand-in for MineColonies' CitizenData (com.minecolonies.core.colony); written from the mod's callers.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.inventory.StandInItemHandler;

public class CitizenData implements ICitizenData {
    private final int id;
    private final String name;
    private final StandInItemHandler inventory = new StandInItemHandler(27);

    public CitizenData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public int getId() { return id; }
    @Override public String getName() { return name; }
    @Override public StandInItemHandler getInventory() { return inventory; }
}
