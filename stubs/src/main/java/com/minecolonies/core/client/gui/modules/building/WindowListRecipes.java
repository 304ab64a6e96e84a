package com.minecolonies.core.client.gui.modules.building;

public class WindowListRecipes {
}
