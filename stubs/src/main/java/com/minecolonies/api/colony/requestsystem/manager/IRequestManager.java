// Stand-in for MineColonies' IRequestManager (com.minecolonies.api.colony.requestsystem.manager); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequestManager {
    /** Records a request for the requestable and returns its token. */
    <T> IToken<?> createRequest(IRequester requester, T requestable);
}
