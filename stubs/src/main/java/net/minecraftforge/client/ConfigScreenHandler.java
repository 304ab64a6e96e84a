// Stand-in for Forge's ConfigScreenHandler (net.minecraftforge.client); written from the mod's callers.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** The mods list calls screenFunction with the client and the mods-list screen as parent. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
