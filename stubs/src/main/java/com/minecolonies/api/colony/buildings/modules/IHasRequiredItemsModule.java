// Stand-in for MineColonies' IHasRequiredItemsModule (com.minecolonies.api.colony.buildings.modules); written from the mod's callers.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.crafting.ItemStorage;

import java.util.Map;

public interface IHasRequiredItemsModule {
    /** Items the building keeps back for work in progress, with amounts. */
    Map<ItemStorage, Integer> reservedStacks();
}
