package com.minecolonies.core.client.gui;

public class AbstractModuleWindow {
}
