/*
 * Mod entry point. The constructor runs when the mod is loaded and registers the client and common
 * config specs, each under its own TOML file name. It passes the mod event bus to the item and
 * menu registries, sets up networking, and registers the config screen on the client only. Last,
 * it subscribes a listener that adds the analogy manual item to one creative tab whenever tab
 * contents are built.
 */
package com.velvalix.learnbyanalogy;

import com.velvalix.learnbyanalogy.client.ClientConfigScreenRegistration;
import com.velvalix.learnbyanalogy.config.LearnByAnalogyConfig;
import com.velvalix.learnbyanalogy.registry.ModItems;
import com.velvalix.learnbyanalogy.registry.ModMenus;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.mojang.logging.LogUtils;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(LearnByAnalogyMod.MODID)
public class LearnByAnalogyMod {
    public static final String MODID = "learnbyanalogy";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LearnByAnalogyMod() {
        LOGGER.info("[LearnByAnalogy] Initializing Learn By Analogy.");
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, LearnByAnalogyConfig.CLIENT_SPEC, "learnbyanalogy-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LearnByAnalogyConfig.COMMON_SPEC, "learnbyanalogy-common.toml");
        ModItems.register(modBus);
        ModMenus.register(modBus);
        ModNetwork.register();
        // The method reference is wrapped in a supplier, so the client-only registration class is
        // loaded only when running on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientConfigScreenRegistration::register);
        modBus.addListener(this::addCreativeTabItems);
    }

    private void addCreativeTabItems(final BuildCreativeModeTabContentsEvent event) {
        // Only the single tab matched here receives the manual; build events for every other tab
        // add nothing.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) event.accept(ModItems.ANALOGY_MANUAL);
    }
}
