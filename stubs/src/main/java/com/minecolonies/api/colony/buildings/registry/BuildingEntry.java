package com.minecolonies.api.colony.buildings.registry;

public class BuildingEntry {
}
