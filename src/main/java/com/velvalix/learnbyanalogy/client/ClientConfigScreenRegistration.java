package com.velvalix.learnbyanalogy.client;

import com.velvalix.learnbyanalogy.client.screen.AnalogyTeachingScreen;
import com.velvalix.learnbyanalogy.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client-only registrations, run from the mod constructor on the client distribution.
 */
public final class ClientConfigScreenRegistration {
    private ClientConfigScreenRegistration() {
    }

    public static void register() {
        // The mods list opens the config screen through this factory.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new LbaConfigScreen(parent)));
        // The menu type exists only after registration, so its screen is bound during client setup.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLClientSetupEvent event) ->
            event.enqueueWork(() -> MenuScreens.m_96206_(ModMenus.ANALOGY_TEACHING.get(), AnalogyTeachingScreen::new)));
    }
}
