/*
 * Decides on the server whether a player may open the analogy teaching menu for a MineColonies
 * building's crafting module, and opens it when allowed. A click goes through
 * openFromClickedBuilding, which picks the building, its colony and the first usable module, then
 * hands those ids to validateAndOpen. validateAndOpen and validateOpenMenuContext both end in
 * validateBuildingContext, so the first open and later refreshes run the same checks. Failed opens
 * go through reject, which logs and sends the player a red message. A ValidationResult carries
 * either all four resolved objects or only a reason.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/** Server-side entry validation shared by the analogy teaching entry points. */
public final class AnalogyTeachingEntryService {
    private AnalogyTeachingEntryService() {}

    /** Resolves the building at a clicked position, then runs the common entry validation. */
    public static boolean openFromClickedBuilding(ServerPlayer player, ServerLevel level, BlockPos clickedPos, String source) {
        IBuilding building = MineColoniesIntegration.resolveBuildingFromClick(level, clickedPos);
        // A module id of -1 and an empty key mean no module was resolved yet; these values only
        // reach the log.
        if (building == null) return reject(player, source, "not_minecolonies_building", null, clickedPos, -1, "");
        IColony colony = MineColoniesIntegration.getColonyFromBuilding(building);
        if (colony == null) return reject(player, source, "missing_colony", null, building.getPosition(), -1, "");
        // Takes the first module that is visible and declares at least one crafting type; a
        // building whose modules all fail isUsableCraftingModule is rejected as
        // missing_crafting_module.
        ICraftingBuildingModule module = MineColoniesIntegration.getCraftingModules(building).stream().filter(AnalogyTeachingEntryService::isUsableCraftingModule).findFirst().orElse(null);
        if (module == null) return reject(player, source, "missing_crafting_module", colony, building.getPosition(), -1, "");
        // The freshly resolved ids are still sent through validateAndOpen, which adds the
        // dimension, load, research and permission checks that the click path skipped.
        return validateAndOpen(player, level.m_46472_().m_135782_(), colony.getID(), building.getPosition(), module.getProducer().getRuntimeID(), String.valueOf(module.getProducer().key), source);
    }

    /** Accepts a colony/dimension/building/module tuple and opens the menu only after validation. */
    public static boolean validateAndOpen(ServerPlayer player, ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId, String moduleKey, String source) {
        ValidationResult validation = validateBuildingContext(player, dimensionId, colonyId, buildingPos, moduleRuntimeId, moduleKey);
        // Colony is passed as null here, so the rejection log shows colonyId=-1 even when the
        // caller supplied a colony id.
        if (!validation.valid()) return reject(player, source, validation.reason(), null, buildingPos, moduleRuntimeId, moduleKey);
        LearnByAnalogyMod.LOGGER.info("[LearnByAnalogy][GuiEntry] serverOpen start source={} player={} colonyId={} dimension={} buildingPos={} moduleRuntimeId={} moduleKey={}", source, player.m_36316_().getName(), colonyId, dimensionId, buildingPos, moduleRuntimeId, moduleKey);
        // Passes the objects resolved during validation; openTeachingMenu re-reads the ids it
        // writes into the menu from them rather than from the caller's arguments.
        openTeachingMenu(player, validation.level(), validation.colony(), validation.building(), validation.module());
        LearnByAnalogyMod.LOGGER.info("[LearnByAnalogy][GuiEntry] serverOpen success source={} container=AnalogyTeachingMenu colonyId={} dimension={} buildingPos={} moduleRuntimeId={} moduleKey={}", source, colonyId, dimensionId, buildingPos, moduleRuntimeId, moduleKey);
        return true;
    }

    /** Re-validates against the player's currently open teaching menu context. */
    public static ValidationResult validateOpenMenuContext(ServerPlayer player, int expectedContainerId) {
        if (player == null) return ValidationResult.rejected("context_invalid");
        AbstractContainerMenu currentMenu = player.f_36096_;
        // A stale container id, for example after the player has switched to another menu, yields
        // context_invalid rather than checking the wrong menu.
        if (!(currentMenu instanceof AnalogyTeachingMenu menu) || currentMenu.f_38840_ != expectedContainerId) return ValidationResult.rejected("context_invalid");
        // Rechecks the context the menu stored when it opened, so a building removed, a colony
        // changed or a permission revoked since then now fails.
        return validateBuildingContext(player, menu.getDimensionId(), menu.getColonyId(), menu.getBuildingPos(), menu.getModuleRuntimeId(), menu.getModuleKey());
    }

    /** One canonical validation path for menu opening and refreshes. */
    public static ValidationResult validateBuildingContext(ServerPlayer player, ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId, String moduleKey) {
        // The checks run in a fixed order and the first failure decides the reason. For example, a
        // player without permission in a colony that also lacks the research gets
        // missing_research, not missing_permission.
        if (player == null || player.m_20194_() == null) return ValidationResult.rejected("context_invalid");
        // The player must be in the dimension named by dimensionId; a menu context from another
        // dimension is refused even if that level exists.
        if (!(player.m_9236_() instanceof ServerLevel playerLevel) || !playerLevel.m_46472_().m_135782_().equals(dimensionId)) return ValidationResult.rejected("context_invalid");
        MinecraftServer server = player.m_20194_();
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        if (level == null) return ValidationResult.rejected("context_invalid");
        // Tested before the building lookup so an unloaded position yields context_unloaded, which
        // reject reports to the player but does not log.
        if (!level.m_46805_(buildingPos)) return ValidationResult.rejected("context_unloaded");
        IBuilding building = MineColoniesIntegration.resolveBuildingFromClick(level, buildingPos);
        // The resolved building must sit exactly at buildingPos, so a lookup that lands on a
        // building at another position is refused.
        if (building == null || !building.getPosition().equals(buildingPos)) return ValidationResult.rejected("context_invalid");
        IColony colony = MineColoniesIntegration.getColonyFromBuilding(building);
        if (colony == null || colony.getID() != colonyId) return ValidationResult.rejected("context_invalid");
        if (!MineColoniesIntegration.canUseDynamicRecipes(colony)) return ValidationResult.rejected("missing_research");
        if (!MineColoniesIntegration.hasManageHutsPermission(colony, player)) return ValidationResult.rejected("missing_permission");
        ICraftingBuildingModule module = MineColoniesIntegration.findCraftingModule(building, moduleRuntimeId, moduleKey);
        // Applies the same usability test as the click path, so a module found by id but no longer
        // usable is rejected.
        if (module == null || !isUsableCraftingModule(module)) return ValidationResult.rejected("module_invalid");
        return new ValidationResult(level, colony, building, module, "");
    }

    /**
     * Shared by the module choice on click and the recheck in validateBuildingContext, so both
     * paths agree on which modules qualify.
     */
    private static boolean isUsableCraftingModule(ICraftingBuildingModule module) {
        return module != null && module.isVisible() && module.getSupportedCraftingTypes() != null && !module.getSupportedCraftingTypes().isEmpty();
    }

    /** Outcome of the shared entry validation checks. */
    public record ValidationResult(@Nullable ServerLevel level, @Nullable IColony colony, @Nullable IBuilding building, @Nullable ICraftingBuildingModule module, String reason) {
        /**
         * With all four objects null, valid() is false and only the reason is meaningful.
         */
        static ValidationResult rejected(String reason) { return new ValidationResult(null, null, null, null, reason); }

        /**
         * Validity depends only on the four objects, not on reason; successful results carry an
         * empty reason.
         */
        public boolean valid() {
            return level != null && colony != null && building != null && module != null;
        }
    }

    private static void openTeachingMenu(ServerPlayer player, ServerLevel level, IColony colony, IBuilding building, ICraftingBuildingModule module) {
        int colonyId = colony.getID();
        var dimensionId = level.m_46472_().m_135782_();
        BlockPos buildingPos = building.getPosition();
        int moduleRuntimeId = module.getProducer().getRuntimeID();
        String moduleKey = String.valueOf(module.getProducer().key);
        // The provider builds the server-side menu from these five values, and the buffer writer
        // sends the same values to the client, so both sides' menus hold a matching context.
        NetworkHooks.openScreen(player, new TeachingMenuProvider(colonyId, dimensionId, buildingPos, moduleRuntimeId, moduleKey), buffer -> AnalogyTeachingMenu.writeContext(buffer, colonyId, dimensionId, buildingPos, moduleRuntimeId, moduleKey));
    }

    private static boolean reject(ServerPlayer player, String source, String reason, @Nullable IColony colony, @Nullable BlockPos buildingPos, int moduleRuntimeId, String moduleKey) {
        // context_unloaded rejections are not logged; every other reason is.
        if (!"context_unloaded".equals(reason)) LearnByAnalogyMod.LOGGER.info("[LearnByAnalogy][GuiEntryReject] source={} reason={} colonyId={} buildingPos={} moduleRuntimeId={} moduleKey={}", source, reason, colony == null ? -1 : colony.getID(), buildingPos, moduleRuntimeId, moduleKey);
        // A null player is tolerated, so the rejection is still logged and false returned.
        if (player != null) player.m_5661_(Component.m_237110_("message.learnbyanalogy.entry_rejected", localizedReason(reason)).m_130940_(ChatFormatting.RED), true);
        return false;
    }

    /**
     * context_unloaded shows the same text as context_invalid. Reasons without a case, such as
     * not_minecolonies_building, missing_colony or missing_crafting_module, use the default key
     * with the raw reason as its argument.
     */
    private static Component localizedReason(String reason) {
        return switch (reason) {
            case "missing_research" -> Component.m_237115_("message.learnbyanalogy.reason.missing_research");
            case "missing_permission" -> Component.m_237115_("message.learnbyanalogy.reason.missing_permission");
            case "module_invalid" -> Component.m_237115_("message.learnbyanalogy.reason.module_invalid");
            case "context_unloaded" -> Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            case "context_invalid" -> Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            default -> Component.m_237110_("message.learnbyanalogy.reason.default", reason);
        };
    }

    /**
     * Holds only ids, not live colony objects; each menu creation builds a new AnalogyTeachingMenu
     * from them.
     */
    private record TeachingMenuProvider(int colonyId, ResourceLocation dimensionId, BlockPos buildingPos,
                                        int moduleRuntimeId, String moduleKey) implements MenuProvider {
        public MutableComponent getDisplayName() {
            return Component.m_237115_("gui.learnbyanalogy.title");
        }

        @Nullable
        @Override
        public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
            return new AnalogyTeachingMenu(containerId, colonyId, dimensionId, buildingPos, moduleRuntimeId, moduleKey);
        }

        /**
         * Returns the same title as getDisplayName, so either name method gives one translation
         * key.
         */
        @Override
        public Component m_5446_() {
            return getDisplayName();
        }
    }
}
