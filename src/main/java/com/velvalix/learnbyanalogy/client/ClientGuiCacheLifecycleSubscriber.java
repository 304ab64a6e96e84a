/*
 * On client logout, clears the list preview cache and the button eligibility map so that state
 * from one server session does not carry into the next. It logs a debug line only when something
 * was actually cleared.
 */
package com.velvalix.learnbyanalogy.client;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = LearnByAnalogyMod.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientGuiCacheLifecycleSubscriber {
    private ClientGuiCacheLifecycleSubscriber() {
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both clears run as separate statements before the check, so the || below cannot
        // short-circuit past the second clear.
        boolean previewStateCleared = OriginalRecipeListPreviewClientCache.clearSessionState();
        int eligibilityEntriesCleared = ClientButtonEligibility.clearSessionState();
        if (previewStateCleared || eligibilityEntriesCleared > 0) {
            LearnByAnalogyMod.LOGGER.debug("[LBA-ClientCacheCleanup] reason=DISCONNECT previewStateCleared={} eligibilityEntriesCleared={}", previewStateCleared, eligibilityEntriesCleared);
        }
    }
}
