/*
 * Routes a learned-recipe list response to the AnalogyTeachingScreen when the checked client field
 * holds one. Otherwise it drops the response and logs it under the LEARNED_LIST tag with its
 * container and request ids, so an unanswered list request can be traced.
 */
package com.velvalix.learnbyanalogy.client.screen;

import com.velvalix.learnbyanalogy.network.LearnedRecipeListResponsePacket;

import net.minecraft.client.Minecraft;

public final class LearnedRecipeListClientHandler {
    private LearnedRecipeListClientHandler() {
    }

    public static void handle(LearnedRecipeListResponsePacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AnalogyTeachingScreen screen) {
            screen.applyLearnedRecipeList(packet);
        } else {
            AnalogyTeachingScreen.logNoActiveScreenCorrelationDrop(
                    "LEARNED_LIST",
                    packet.containerId(),
                    packet.requestId()
            );
        }
    }
}
