/*
 * Lets JEI's recipe transfer button on crafting recipes teach a recipe to the AnalogyTeachingMenu
 * instead of moving items. It rejects null, id-less and special recipes with tooltip errors. A
 * simulated transfer only reports availability, and a real transfer sends a TeachRecipePacket
 * carrying the recipe id to the server. Each call, whatever its outcome, is logged with the
 * container, flags and result.
 */
package com.velvalix.learnbyanalogy.compat.jei;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;
import com.velvalix.learnbyanalogy.registry.ModMenus;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * Bound to the crafting recipe type and the ANALOGY_TEACHING menu type, so JEI offers it only
 * while that menu is open.
 */
public final class AnalogyRecipeTransferHandler implements IRecipeTransferHandler<AnalogyTeachingMenu, CraftingRecipe> {
    private static final String LOG_PREFIX = "[LearnByAnalogy][JEITeach]";

    /**
     * JEI-supplied helper that builds the error objects returned to JEI.
     */
    private final IRecipeTransferHandlerHelper helper;

    public AnalogyRecipeTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<? extends AnalogyTeachingMenu> getContainerClass() {
        return AnalogyTeachingMenu.class;
    }

    @Override
    public Optional<MenuType<AnalogyTeachingMenu>> getMenuType() {
        return Optional.of(ModMenus.ANALOGY_TEACHING.get());
    }

    @Override
    public RecipeType<CraftingRecipe> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    /**
     * Returning null tells JEI the transfer is possible or done. Any returned error blocks the
     * button, and the tooltip errors explain why to the player.
     */
    @Override
    public IRecipeTransferError transferRecipe(
            AnalogyTeachingMenu container,
            CraftingRecipe recipe,
            IRecipeSlotsView recipeSlots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer
    ) {
        // A null recipe is treated as an internal error rather than a user error, since no tooltip
        // key applies.
        if (recipe == null) {
            log(container, null, maxTransfer, doTransfer, "rejected", "recipe null");
            return helper.createInternalError();
        }

        // The recipe id is the only thing sent to the server, so a recipe without one cannot be
        // taught.
        ResourceLocation recipeId = recipe.m_6423_();
        if (recipeId == null) {
            log(container, null, maxTransfer, doTransfer, "rejected", "recipe id null");
            return helper.createUserErrorWithTooltip(Component.m_237115_("message.learnbyanalogy.jei.no_server_id"));
        }
        // Recipes the code classes as special are rejected with their own tooltip before any
        // packet is built.
        if (recipe.m_5598_()) {
            log(container, recipeId, maxTransfer, doTransfer, "rejected", "special recipe");
            return helper.createUserErrorWithTooltip(Component.m_237115_("message.learnbyanalogy.jei.special_recipe"));
        }

        // When doTransfer is false JEI is only probing, so nothing is sent; JEI makes a later call
        // with doTransfer true when the player confirms.
        if (!doTransfer) {
            log(container, recipeId, maxTransfer, false, "available", "simulation");
            return null;
        }

        // Tags the packet with the same menu value the log reports as containerId, so the server
        // can tie the request to this menu. maxTransfer is ignored, because teaching a recipe
        // moves no items.
        ModNetwork.CHANNEL.sendToServer(new TeachRecipePacket(container.f_38840_, recipeId));
        log(container, recipeId, maxTransfer, true, "sent", "TeachRecipePacket");
        return null;
    }

    /**
     * Logs every outcome at info level and prints "null" when no container is present.
     */
    private static void log(
            AnalogyTeachingMenu container,
            ResourceLocation recipeId,
            boolean maxTransfer,
            boolean doTransfer,
            String result,
            String reason
    ) {
        LearnByAnalogyMod.LOGGER.info(
                "{} recipeId={} containerId={} doTransfer={} maxTransfer={} result={} reason={}",
                LOG_PREFIX,
                recipeId,
                container == null ? "null" : container.f_38840_,
                doTransfer,
                maxTransfer,
                result,
                reason
        );
    }
}
