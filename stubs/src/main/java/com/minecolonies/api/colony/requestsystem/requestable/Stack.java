package com.minecolonies.api.colony.requestsystem.requestable;

public class Stack {
}
