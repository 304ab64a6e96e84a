/*
 * Handles right-clicking a block with the analogy manual. On the server it runs a fixed chain of
 * checks: the block must resolve to a colony building, the building must have a colony, the colony
 * must pass the dynamic-recipe gate, the player must hold the manage-huts permission, and the
 * building must have crafting modules. The first check that fails sends a colored status message
 * and stops. When every check passes, it opens the teaching entry flow with the source tag
 * "manual_item".
 */
package com.velvalix.learnbyanalogy.item;

import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;
import com.velvalix.learnbyanalogy.service.MineColoniesIntegration;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public class AnalogyManualItem extends Item
{
    public AnalogyManualItem(final Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext context)
    {
        // The client side returns SUCCESS without doing any work, because all checks and the
        // opening of the menu happen on the server.
        if (context.m_43725_().m_5776_())
        {
            return InteractionResult.SUCCESS;
        }

        // The later calls need a ServerLevel and a ServerPlayer, so any other kind of level or
        // player yields FAIL.
        if (!(context.m_43725_() instanceof ServerLevel level) || !(context.m_43723_() instanceof ServerPlayer player))
        {
            return InteractionResult.FAIL;
        }

        final BlockPos clickedPos = context.m_8083_();
        final IBuilding building = MineColoniesIntegration.resolveBuildingFromClick(level, clickedPos);
        if (building == null)
        {
            sendStatus(player, Component.m_237115_("message.learnbyanalogy.manual.not_building"), ChatFormatting.RED);
            // Each failed check returns CONSUME, not FAIL, so the click counts as handled once a
            // message has been sent.
            return InteractionResult.CONSUME;
        }

        final IColony colony = MineColoniesIntegration.getColonyFromBuilding(building);
        if (colony == null)
        {
            sendStatus(player, Component.m_237115_("message.learnbyanalogy.manual.missing_colony"), ChatFormatting.RED);
            return InteractionResult.CONSUME;
        }

        // The research check comes before the permission check, so a player without permission in
        // an unresearched colony sees the research message.
        if (!MineColoniesIntegration.canUseDynamicRecipes(colony))
        {
            sendStatus(player, Component.m_237115_("message.learnbyanalogy.manual.missing_research"), ChatFormatting.YELLOW);
            return InteractionResult.CONSUME;
        }

        if (!MineColoniesIntegration.hasManageHutsPermission(colony, player))
        {
            sendStatus(player, Component.m_237115_("message.learnbyanalogy.manual.missing_permission"), ChatFormatting.RED);
            return InteractionResult.CONSUME;
        }

        if (MineColoniesIntegration.getCraftingModules(building).isEmpty())
        {
            sendStatus(player, Component.m_237115_("message.learnbyanalogy.manual.no_module"), ChatFormatting.YELLOW);
            return InteractionResult.CONSUME;
        }

        // The clicked position is passed rather than the resolved building, so the entry service
        // resolves the target again itself.
        AnalogyTeachingEntryService.openFromClickedBuilding(player, level, clickedPos, "manual_item");
        return InteractionResult.CONSUME;
    }

    /**
     * Styles a copy of the message with the given color and sends it to the player with the
     * boolean flag set to true.
     */
    private static void sendStatus(final ServerPlayer player, final Component message, final ChatFormatting formatting)
    {
        player.m_5661_(message.m_6881_().m_130940_(formatting), true);
    }
}
