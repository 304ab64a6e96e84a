package com.minecolonies.api.colony;

public interface IColony {
}
