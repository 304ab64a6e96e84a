/*
 * Wraps ItemIcon's drawSelf with a head hook and a return hook that work as a pair. The head hook
 * starts a scissor region the size of the icon through PaneScissorInvoker, but only for icons that
 * have a marker, and it sets a per-instance flag. The return hook ends a region only when that
 * flag is set. Both hooks use require = 0, so loading does not fail if drawSelf cannot be matched.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.velvalix.learnbyanalogy.client.DynamicPreviewIconClipRegistry;
import com.ldtteam.blockui.BOGuiGraphics;
import com.ldtteam.blockui.controls.ItemIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clips {@link ItemIcon}s that are marked in {@link DynamicPreviewIconClipRegistry} to their own
 * bounds while they draw; unmarked icons are left untouched.
 */
@Mixin(value = ItemIcon.class, remap = false)
public abstract class ItemIconDynamicPreviewClipMixin {

    /**
     * Shows that this icon pushed a region during the current draw, so the end hook pops only what
     * the start hook pushed.
     */
    @Unique
    private boolean learnbyanalogy$dynamicPreviewScissorPushed;

    @Inject(
            method = "drawSelf(Lcom/ldtteam/blockui/BOGuiGraphics;DD)V",
            at = @At("HEAD"),
            require = 0
    )
    private void learnbyanalogy$beginDynamicPreviewScissor(BOGuiGraphics graphics, double mouseX, double mouseY, CallbackInfo callbackInfo) {
        ItemIcon icon = (ItemIcon) (Object) this;
        DynamicPreviewIconClipRegistry.Marker marker = DynamicPreviewIconClipRegistry.marker(icon);
        if (marker == null) {
            return;
        }

        PaneScissorInvoker scissors = (PaneScissorInvoker) this;
        scissors.learnbyanalogy$scissorsStart(graphics.m_280168_(), icon.getWidth(), icon.getHeight());
        learnbyanalogy$dynamicPreviewScissorPushed = true;
    }

    @Inject(
            method = "drawSelf(Lcom/ldtteam/blockui/BOGuiGraphics;DD)V",
            at = @At("RETURN"),
            require = 0
    )
    private void learnbyanalogy$endDynamicPreviewScissor(BOGuiGraphics graphics, double mouseX, double mouseY, CallbackInfo callbackInfo) {
        if (!learnbyanalogy$dynamicPreviewScissorPushed) {
            return;
        }

        // Clearing the flag in finally keeps a failing scissorsEnd from making the next draw pop a
        // region again.
        try {
            PaneScissorInvoker scissors = (PaneScissorInvoker) this;
            scissors.learnbyanalogy$scissorsEnd(graphics);
        } finally {
            learnbyanalogy$dynamicPreviewScissorPushed = false;
        }
    }
}
