// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens); the client's menu type -> screen registry.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuScreens.class);
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen: " + type);
        }
    }

    // Host: builds the registered screen for an already built client menu and shows it.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(MenuType<?> type, int containerId, AbstractContainerMenu menu, Inventory inv, Component title) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) {
            LOGGER.warn("Failed to create screen for menu type: {} (container {})", type, containerId);
            return;
        }
        Minecraft.m_91087_().m_91152_(constructor.create(menu, inv, title));
    }

    // Host: forget registrations (a fresh client setup in the same JVM).
    public static void clear() {
        SCREENS.clear();
    }

    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inv, Component title);
    }
}
