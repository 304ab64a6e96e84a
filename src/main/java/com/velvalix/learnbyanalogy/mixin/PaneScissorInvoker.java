/*
 * Lets mixin code call Pane's scissorsStart and scissorsEnd by casting a pane to this interface,
 * which the ItemIcon mixin uses to push and pop its clip region.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.ldtteam.blockui.BOGuiGraphics;
import com.ldtteam.blockui.Pane;
import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Pane.class, remap = false)
public interface PaneScissorInvoker {

    @Invoker("scissorsStart")
    void learnbyanalogy$scissorsStart(PoseStack poseStack, int width, int height);

    @Invoker("scissorsEnd")
    void learnbyanalogy$scissorsEnd(BOGuiGraphics gui);
}
