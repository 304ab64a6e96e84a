package com.minecolonies.api.colony.buildings.views;

public interface IBuildingView {
}
