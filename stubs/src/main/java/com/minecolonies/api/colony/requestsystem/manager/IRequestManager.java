package com.minecolonies.api.colony.requestsystem.manager;

public interface IRequestManager {
}
