package com.minecolonies.api.colony;

public interface ICitizenData {
}
