// Stand-in for MineColonies' permission Action (com.minecolonies.api.colony.permissions); written from the mod's callers.
package com.minecolonies.api.colony.permissions;

public enum Action {
    MANAGE_HUTS
}
