package com.minecolonies.api.colony.buildings;

public interface IBuilding {
}
