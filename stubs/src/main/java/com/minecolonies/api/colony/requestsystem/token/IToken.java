// Stand-in for MineColonies' IToken (com.minecolonies.api.colony.requestsystem.token); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
    T getIdentifier();
}
