package com.minecolonies.api.colony.buildings.modules;

public interface IHasRequiredItemsModule {
}
