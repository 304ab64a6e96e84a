package com.minecolonies.core.colony.buildings;

public class AbstractBuilding {
}
