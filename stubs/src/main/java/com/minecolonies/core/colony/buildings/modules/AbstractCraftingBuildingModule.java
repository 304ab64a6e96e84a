package com.minecolonies.core.colony.buildings.modules;

public class AbstractCraftingBuildingModule {
}
