/*
 * Registers a /learnbyanalogy command with two diagnostic subcommands that read the dynamic recipe
 * records saved for the caller's level. "records" prints the total and up to five sample records.
 * "resolve" re-resolves up to five records against their MineColonies building and crafting module
 * through IngredientResolver, then prints a line per record and a success tally. Every failure
 * path, including runtime exceptions, becomes a failed ResolveResult rather than an error, so one
 * broken record never stops the rest. Both subcommands also log to the mod logger with fixed
 * prefixes.
 */
package com.velvalix.learnbyanalogy.command;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.velvalix.learnbyanalogy.service.IngredientResolver;
import com.velvalix.learnbyanalogy.service.MineColoniesIntegration;
import com.velvalix.learnbyanalogy.service.ResolveResult;
import com.velvalix.learnbyanalogy.service.ResolvedIngredient;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the Forge bus, so register runs each time the server builds its command tree.
 */
@Mod.EventBusSubscriber(modid = "learnbyanalogy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LearnByAnalogyCommands {
    private static final String LOG_PREFIX = "[LearnByAnalogy][SavedData]";
    private static final String RESOLVER_LOG_PREFIX = "[LearnByAnalogy][Resolver]";
    /**
     * Caps both the records listing and the resolve check; with 12 saved records only the first 5
     * that listAll yields are shown or resolved.
     */
    private static final int MAX_RECORDS_TO_SHOW = 5;

    private LearnByAnalogyCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(
                Commands.m_82127_("learnbyanalogy")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("records")
                                .executes(context -> showRecords(context.getSource())))
                        .then(Commands.m_82127_("resolve")
                                .executes(context -> resolveRecords(context.getSource())))
        );
    }

    /**
     * The return value is the full record count, not the number of lines shown: 12 records give 5
     * gray lines and a result of 12.
     */
    private static int showRecords(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        DynamicRecipeSavedData data = DynamicRecipeSavedData.get(level);
        LearnByAnalogyMod.LOGGER.info(
                "{} command records dimension={} total={}",
                LOG_PREFIX,
                level.m_46472_().m_135782_(),
                data.size()
        );
        source.m_288197_(() -> Component.m_237113_("learnbyanalogy dynamic records: " + data.size())
                .m_130940_(ChatFormatting.GREEN), false);

        int shown = 0;
        // Order follows whatever listAll returns, so which five records appear depends on
        // DynamicRecipeSavedData.
        for (DynamicRecipeRecord record : data.listAll()) {
            if (shown >= MAX_RECORDS_TO_SHOW) {
                break;
            }
            // The recipe token is shortened through DynamicRecipeSavedData.shortToken to keep each
            // chat line compact.
            String line = record.originalRecipeId()
                    + " pos=" + record.buildingPos().m_123344_()
                    + " module=" + record.moduleKey()
                    + " token=" + DynamicRecipeSavedData.shortToken(record.minecoloniesRecipeToken());
            source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
            shown++;
        }

        return data.size();
    }

    /**
     * Returns the number of successful resolutions among the checked records, so 3 successes out
     * of 5 checked yields 3.
     */
    private static int resolveRecords(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        DynamicRecipeSavedData data = DynamicRecipeSavedData.get(level);
        source.m_288197_(() -> Component.m_237113_("learnbyanalogy resolver check: " + data.size() + " records")
                .m_130940_(ChatFormatting.GREEN), false);

        int checked = 0;
        int successCount = 0;
        for (DynamicRecipeRecord record : data.listAll()) {
            if (checked >= MAX_RECORDS_TO_SHOW) {
                break;
            }
            // Counted before resolving, so records that fail or throw still count toward the
            // checked total shown in the tally.
            checked++;

            ResolveResult result = resolveRecord(level, record);
            if (result.success()) {
                successCount++;
            }
            String line = record.originalRecipeId()
                    + " pos=" + record.buildingPos().m_123344_()
                    + " module=" + record.moduleKey()
                    + " success=" + result.success()
                    + " missing=" + result.missingGroups().size()
                    + " selected=" + summarizeResolved(result);
            source.m_288197_(() -> Component.m_237113_(line)
                    .m_130940_(result.success() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        }

        // Copies into effectively final locals because the message supplier lambda cannot capture
        // the loop-mutated counters.
        int finalSuccessCount = successCount;
        int finalChecked = checked;
        source.m_288197_(() -> Component.m_237113_("resolver successes: " + finalSuccessCount + "/" + finalChecked)
                .m_130940_(ChatFormatting.GRAY), false);
        return successCount;
    }

    /**
     * Runs a chain of checks: the building at the saved position, then a colony whose id matches
     * the record, then the crafting module found by runtime id and key. It reaches
     * IngredientResolver only when all three pass, and each failed check returns a failure with a
     * short reason.
     */
    private static ResolveResult resolveRecord(ServerLevel level, DynamicRecipeRecord record) {
        try {
            IBuilding building = MineColoniesIntegration.resolveBuildingFromClick(level, record.buildingPos());
            if (building == null) {
                return failure(record, "building missing");
            }

            IColony colony = MineColoniesIntegration.getColonyFromBuilding(building);
            // A null colony and an id different from the stored colonyId both count as a mismatch,
            // so a record tied to another colony is never resolved against this building.
            if (colony == null || colony.getID() != record.colonyId()) {
                return failure(record, "colony mismatch");
            }

            ICraftingBuildingModule module = MineColoniesIntegration.findCraftingModule(
                    building,
                    record.moduleRuntimeId(),
                    record.moduleKey()
            );
            if (module == null) {
                return failure(record, "module missing");
            }

            return IngredientResolver.resolve(level, building, module, record);
        } catch (RuntimeException exception) {
            LearnByAnalogyMod.LOGGER.info(
                    "{} command resolve failed recipeId={} recordKey={} type={} message={}",
                    RESOLVER_LOG_PREFIX,
                    record.originalRecipeId(),
                    record.key(),
                    exception.getClass().getName(),
                    exception.getMessage()
            );
            return failure(record, exception.getClass().getSimpleName());
        }
    }

    /**
     * Builds the failed result the chat line needs: success false, no resolved ingredients, and
     * every ingredient group's slotIndex listed as missing. A record with 4 groups therefore
     * reports missing=4.
     */
    private static ResolveResult failure(DynamicRecipeRecord record, String reason) {
        LearnByAnalogyMod.LOGGER.info(
                "{} command resolve skipped recipeId={} recordKey={} reason={}",
                RESOLVER_LOG_PREFIX,
                record.originalRecipeId(),
                record.key(),
                reason
        );
        return new ResolveResult(
                false,
                record.key(),
                record.originalRecipeId(),
                List.of(),
                record.ingredientGroups().stream().map(group -> group.slotIndex()).toList(),
                "[]",
                reason,
                List.of()
        );
    }

    /**
     * Joins at most three ingredient summaries with "; " so a line stays short; a result without
     * resolved ingredients prints "none".
     */
    private static String summarizeResolved(ResolveResult result) {
        if (result.resolvedIngredients().isEmpty()) {
            return "none";
        }
        return result.resolvedIngredients().stream()
                .limit(3)
                .map(ResolvedIngredient::summary)
                .collect(Collectors.joining("; "));
    }
}
