package com.minecolonies.api.colony;

public interface IColonyView {
}
