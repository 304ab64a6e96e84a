package com.minecolonies.api.colony.requestsystem;

public class StandardFactoryController {
}
