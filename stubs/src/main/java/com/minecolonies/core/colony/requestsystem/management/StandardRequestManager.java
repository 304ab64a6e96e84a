// Stand-in for MineColonies' StandardRequestManager (com.minecolonies.core.colony.requestsystem.management); written from the mod's callers.
package com.minecolonies.core.colony.requestsystem.management;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;

import java.util.ArrayList;
import java.util.List;

/** Records each request made; nothing resolves them here. */
public class StandardRequestManager implements IRequestManager {
    public record Request(IToken<?> token, IRequester requester, Object requestable) {}

    private final List<Request> requests = new ArrayList<>();

    @Override
    public <T> IToken<?> createRequest(IRequester requester, T requestable) {
        IToken<?> token = new StandardToken();
        requests.add(new Request(token, requester, requestable));
        return token;
    }

    /** Host: every request made so far, oldest first. */
    public List<Request> getRequests() { return List.copyOf(requests); }

}
