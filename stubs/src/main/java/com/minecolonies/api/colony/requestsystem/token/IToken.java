package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
}
