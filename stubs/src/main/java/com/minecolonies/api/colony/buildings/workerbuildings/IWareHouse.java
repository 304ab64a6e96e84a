package com.minecolonies.api.colony.buildings.workerbuildings;

public interface IWareHouse {
}
