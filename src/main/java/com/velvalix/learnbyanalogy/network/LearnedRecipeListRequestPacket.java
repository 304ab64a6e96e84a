/*
 * Lets a client ask for the learned recipes of the teaching menu it has open. handle runs on the
 * server thread and checks that the sender's current menu is an AnalogyTeachingMenu with the
 * requested container id. It then passes the request to LearnedRecipeListRequestScheduler.
 * executeScheduled repeats those checks, validates the menu context, and keeps saved records whose
 * token is still among the module's recipes. It sorts them, caps them at the response limit and
 * sends one LearnedRecipeListResponsePacket back to that player.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;
import com.velvalix.learnbyanalogy.service.LearnedRecipeListRequestScheduler;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record LearnedRecipeListRequestPacket(int containerId, long requestId) {
    private static final String LOG_PREFIX = "[LearnByAnalogy][ListSync]";

    public static void encode(LearnedRecipeListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.writeLong(packet.requestId);
    }

    public static LearnedRecipeListRequestPacket decode(FriendlyByteBuf buffer) {
        return new LearnedRecipeListRequestPacket(buffer.readInt(), buffer.readLong());
    }

    public static void handle(LearnedRecipeListRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        // Work is queued so the menu checks run on the server thread and not the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }
            // Requests for a menu the player no longer has open are dropped silently, before any
            // scheduling.
            if (sender.f_36096_ instanceof AnalogyTeachingMenu menu
                    && sender.f_36096_.f_38840_ == packet.containerId()) {
                LearnedRecipeListRequestScheduler.submit(sender, packet);
            }
        });
        ctx.setPacketHandled(true);
    }

    public static boolean executeScheduled(MinecraftServer expectedServer, ServerPlayer sender,
                                           int expectedContainerId, long requestId, boolean delayed) {
        // Returns false without replying if the sender no longer belongs to expectedServer, or if
        // looking the sender up through it yields a different player object.
        if (sender.m_20194_() != expectedServer
                || expectedServer.m_6846_().m_11259_(sender.m_20148_()) != sender) {
            return false;
        }
        // Checked again because the player may have closed or switched menus between submission
        // and execution.
        if (!(sender.f_36096_ instanceof AnalogyTeachingMenu menu)
                || sender.f_36096_.f_38840_ != expectedContainerId) {
            return false;
        }
        var validation = AnalogyTeachingEntryService.validateOpenMenuContext(sender, expectedContainerId);
        if (!validation.valid()) {
            // A delayed run fails quietly; only a run that is not delayed logs the rejection
            // reason.
            if (!delayed) {
                reject(sender, validation.reason());
            }
            return false;
        }
        var level = validation.level();
        var module = validation.module();
        var scopedRecords = DynamicRecipeSavedData.get(level).listForModule(
                menu.getDimensionId(), menu.getColonyId(), menu.getBuildingPos(),
                menu.getModuleRuntimeId(), menu.getModuleKey());
        // Null tokens are dropped and the rest are turned into strings so they can be compared
        // with the records' tokens.
        Set<String> activeRecipeTokens = module.getRecipes().stream()
                .filter(token -> token != null)
                .map(String::valueOf)
                .collect(Collectors.toUnmodifiableSet());
        // Records whose token is no longer an active recipe of the module are left out, and this
        // is what the log reports as staleFiltered. Sorting by the original recipe id gives the
        // client the same order on every request.
        var activeRecords = scopedRecords.stream()
                .filter(record -> activeRecipeTokens.contains(record.minecoloniesRecipeToken()))
                .sorted(Comparator.comparing(record -> record.originalRecipeId().toString()))
                .toList();
        // totalCount is taken before the cap, so with 70 active records the client gets 64 entries
        // and a total of 70 and can tell that 6 are hidden.
        int totalCount = activeRecords.size();
        int visibleCount = Math.min(totalCount, LearnedRecipeListResponsePacket.MAX_ENTRIES);
        var entries = activeRecords.subList(0, visibleCount).stream()
                .map(LearnedRecipeListRequestPacket::toEntry)
                .toList();
        var response = new LearnedRecipeListResponsePacket(expectedContainerId, requestId, totalCount, entries);
        LearnByAnalogyMod.LOGGER.info(
                "{} result=success player={} colonyId={} dimension={} buildingPos={} moduleRuntimeId={} moduleKey={} scoped={} active={} visible={} staleFiltered={}",
                LOG_PREFIX, sender.m_36316_().getName(), menu.getColonyId(), menu.getDimensionId(),
                menu.getBuildingPos(), menu.getModuleRuntimeId(), menu.getModuleKey(),
                scopedRecords.size(), totalCount, visibleCount, scopedRecords.size() - totalCount);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), response);
        return true;
    }

    /**
     * The entry's ingredient group count is the size of the record's ingredient group list. The
     * record's recipe token becomes the entry's selector token.
     */
    private static LearnedRecipeListResponsePacket.Entry toEntry(DynamicRecipeRecord record) {
        return new LearnedRecipeListResponsePacket.Entry(
                record.primaryOutputItemId().toString(),
                record.primaryOutputDisplayName(),
                record.primaryOutputCount(),
                record.originalRecipeId().toString(),
                record.ingredientGroups().size(),
                record.minecoloniesRecipeToken());
    }

    private static void reject(ServerPlayer sender, String reason) {
        // "context_unloaded" is logged at debug level and every other reason at warn. The player
        // gets no response in either case.
        if ("context_unloaded".equals(reason)) {
            LearnByAnalogyMod.LOGGER.debug("{} result=ignored reason=context_unloaded", LOG_PREFIX);
            return;
        }
        LearnByAnalogyMod.LOGGER.warn("{} result=ignored player={} reason={}",
                LOG_PREFIX, sender.m_36316_().getName(), reason);
    }
}
