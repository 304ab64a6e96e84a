/*
 * Registers the mod's JEI plugin, which attaches AnalogyRecipeTransferHandler to JEI's crafting
 * recipe type and logs the registration.
 */
package com.velvalix.learnbyanalogy.compat.jei;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class LearnByAnalogyJeiPlugin implements IModPlugin {
    /**
     * Fixed id under the learnbyanalogy namespace that JEI uses to identify this plugin.
     */
    private static final ResourceLocation PLUGIN_UID = new ResourceLocation("learnbyanalogy", "jei_plugin");
    private static final String LOG_PREFIX = "[LearnByAnalogy][JEI]";

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // The handler is built with JEI's transfer helper, which it later uses to create its error
        // results.
        registration.addRecipeTransferHandler(
                new AnalogyRecipeTransferHandler(registration.getTransferHelper()),
                RecipeTypes.CRAFTING
        );
        LearnByAnalogyMod.LOGGER.info("{} registered recipe transfer handler recipeType={}", LOG_PREFIX, RecipeTypes.CRAFTING);
    }
}
