/*
 * Hands a learned-recipe detail response to the AnalogyTeachingScreen when the checked client
 * field holds one; otherwise the packet is dropped without any logging, unlike the two list
 * handlers.
 */
package com.velvalix.learnbyanalogy.client.screen;

import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailResponsePacket;

import net.minecraft.client.Minecraft;

public final class LearnedRecipeDetailClientHandler {
    private LearnedRecipeDetailClientHandler() {
    }

    public static void handle(LearnedRecipeDetailResponsePacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AnalogyTeachingScreen screen) {
            screen.applyLearnedRecipeDetail(packet);
        }
    }
}
