package com.minecolonies.api.colony.requestsystem.requester;

public interface IRequester {
}
