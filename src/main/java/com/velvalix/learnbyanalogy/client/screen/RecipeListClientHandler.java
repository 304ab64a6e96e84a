/*
 * Routes a recipe search response to the AnalogyTeachingScreen when the checked client field holds
 * one. Otherwise it drops the response and logs it under the SEARCH tag with its container and
 * request ids, so an unanswered search can be traced.
 */
package com.velvalix.learnbyanalogy.client.screen;

import com.velvalix.learnbyanalogy.network.RecipeListResponsePacket;

import net.minecraft.client.Minecraft;

public final class RecipeListClientHandler {
    private RecipeListClientHandler() {
    }

    public static void handle(RecipeListResponsePacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AnalogyTeachingScreen screen) {
            screen.applyRecipeList(packet);
        } else {
            AnalogyTeachingScreen.logNoActiveScreenCorrelationDrop(
                    "SEARCH",
                    packet.containerId(),
                    packet.requestId()
            );
        }
    }
}
