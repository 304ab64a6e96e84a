/*
 * Provides a small set of entry points into MineColonies. It finds the building at a clicked
 * position and that building's colony. It checks whether the colony has completed the
 * learnbyanalogy research and whether a player holds MANAGE_HUTS permission. It also lists a
 * building's crafting modules and finds one by runtime id and key. Every lookup tolerates null
 * inputs and returns false, null or an empty list instead of throwing.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.config.LearnByAnalogyConfig;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.permissions.Action;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MineColoniesIntegration {
    public static final ResourceLocation LEARN_BY_ANALOGY_RESEARCH =
            new ResourceLocation("minecolonies", "technology/learnbyanalogy");

    private MineColoniesIntegration() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static IBuilding resolveBuildingFromClick(ServerLevel level, BlockPos clickedPos) {
        return IColonyManager.getInstance().getBuilding(level, clickedPos);
    }

    public static IColony getColonyFromBuilding(IBuilding building) {
        return building == null ? null : building.getColony();
    }

    /**
     * Each step of the chain is null-checked, so a colony with no research manager or tree counts
     * as not having the research.
     */
    public static boolean hasLearnByAnalogyResearch(IColony colony) {
        return colony != null
                && colony.getResearchManager() != null
                && colony.getResearchManager().getResearchTree() != null
                && colony.getResearchManager().getResearchTree().hasCompletedResearch(LEARN_BY_ANALOGY_RESEARCH);
    }

    /**
     * When the config does not require the research unlock this returns true, even for a null
     * colony.
     */
    public static boolean canUseDynamicRecipes(IColony colony) {
        return !LearnByAnalogyConfig.requireResearchUnlock() || hasLearnByAnalogyResearch(colony);
    }

    public static boolean hasManageHutsPermission(IColony colony, ServerPlayer player) {
        return colony != null
                && player != null
                && colony.getPermissions() != null
                && colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS);
    }

    public static List<ICraftingBuildingModule> getCraftingModules(IBuilding building) {
        return building == null ? List.of() : building.getModulesByType(ICraftingBuildingModule.class);
    }

    /**
     * Both the producer's runtime id and its key must match. The key is compared through
     * String.valueOf, so a null key matches only the text "null". Modules or producers that are
     * null are skipped, the first match wins, and the result is null when nothing matches.
     */
    public static ICraftingBuildingModule findCraftingModule(IBuilding building, int moduleRuntimeId, String moduleKey) {
        for (ICraftingBuildingModule module : getCraftingModules(building)) {
            if (module == null || module.getProducer() == null) {
                continue;
            }
            String currentKey = String.valueOf(module.getProducer().key);
            if (module.getProducer().getRuntimeID() == moduleRuntimeId && currentKey.equals(moduleKey)) {
                return module;
            }
        }
        return null;
    }
}
