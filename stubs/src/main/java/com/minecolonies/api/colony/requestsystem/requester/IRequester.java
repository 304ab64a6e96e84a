// Stand-in for MineColonies' IRequester (com.minecolonies.api.colony.requestsystem.requester); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem.requester;

public interface IRequester {
}
