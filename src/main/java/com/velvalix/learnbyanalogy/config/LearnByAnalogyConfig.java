/*
 * Declares the mod's client and common Forge config specs and exposes typed getters over them. The
 * static block builds each spec after defining its values, so the value handles exist before any
 * getter runs. The mod event bus delivers load and reload events, and when the event carries the
 * common spec, the class logs the research-gate setting along with the network protocol version.
 */
package com.velvalix.learnbyanalogy.config;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "learnbyanalogy", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LearnByAnalogyConfig
{
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final ForgeConfigSpec COMMON_SPEC;

    /**
     * The handle is still defined in the client spec so existing config files keep the key, but no
     * method in this class reads it.
     */
    public static final ForgeConfigSpec.EnumValue<UiLanguageMode> UI_LANGUAGE_MODE;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_RESEARCH_UNLOCK;

    static
    {
        final ForgeConfigSpec.Builder clientBuilder = new ForgeConfigSpec.Builder();
        UI_LANGUAGE_MODE = clientBuilder
            .comment("Deprecated compatibility setting. Learn By Analogy UI always follows Minecraft's current language.")
            .defineEnum("uiLanguageMode", UiLanguageMode.AUTO);
        CLIENT_SPEC = clientBuilder.build();

        final ForgeConfigSpec.Builder commonBuilder = new ForgeConfigSpec.Builder();
        REQUIRE_RESEARCH_UNLOCK = commonBuilder
            .comment("Require MineColonies technology/learnbyanalogy before dynamic recipe features are available.")
            .define("requireResearchUnlock", true);
        COMMON_SPEC = commonBuilder.build();
    }

    private LearnByAnalogyConfig()
    {
    }

    /**
     * Always returns AUTO, whatever value is stored under uiLanguageMode.
     */
    public static UiLanguageMode uiLanguageMode()
    {
        return UiLanguageMode.AUTO;
    }

    /**
     * Reads the live common config value, so a reload changes the result without a restart.
     */
    public static boolean requireResearchUnlock()
    {
        return REQUIRE_RESEARCH_UNLOCK.get();
    }

    public static void saveClient()
    {
        CLIENT_SPEC.save();
    }

    public static void saveCommon()
    {
        COMMON_SPEC.save();
    }

    /**
     * Logs the boolean alongside a derived label: true gives REQUIRED and false gives BYPASSED.
     */
    public static void logCommonState()
    {
        LearnByAnalogyMod.LOGGER.info(
            "[LearnByAnalogy][Config] requireResearchUnlock={} researchGateMode={} protocol={}",
            requireResearchUnlock(),
            requireResearchUnlock() ? "REQUIRED" : "BYPASSED",
            ModNetwork.protocolVersion()
        );
    }

    @SubscribeEvent
    public static void onConfigLoaded(final ModConfigEvent.Loading event)
    {
        // The reference comparison filters out the client spec's events, so only common-config
        // loads are logged.
        if (event.getConfig().getSpec() == COMMON_SPEC)
        {
            logCommonState();
        }
    }

    @SubscribeEvent
    public static void onConfigReloaded(final ModConfigEvent.Reloading event)
    {
        // Uses the same spec check as loading, so a changed requireResearchUnlock value is logged
        // again after a reload.
        if (event.getConfig().getSpec() == COMMON_SPEC)
        {
            logCommonState();
        }
    }
}
