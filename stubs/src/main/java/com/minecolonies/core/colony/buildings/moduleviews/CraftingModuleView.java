package com.minecolonies.core.colony.buildings.moduleviews;

public class CraftingModuleView {
}
