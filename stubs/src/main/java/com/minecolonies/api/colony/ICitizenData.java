// Stand-in for MineColonies' ICitizenData (com.minecolonies.api.colony); written from the mod's callers.
package com.minecolonies.api.colony;

import net.minecraftforge.items.IItemHandler;

public interface ICitizenData {
    int getId();
    String getName();
    IItemHandler getInventory();
}
