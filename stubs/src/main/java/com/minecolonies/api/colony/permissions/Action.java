package com.minecolonies.api.colony.permissions;

public enum Action {
}
