/*
 * Handles a client request asking whether one colony building module may use the teaching button.
 * handle runs the check in queued work, validating the context through
 * AnalogyTeachingEntryService. It logs the outcome unless the reason is context_unloaded, then
 * replies to the same player with a ButtonEligibilityResponsePacket that echoes every identifying
 * field. encode and decode must keep the same field order.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record ButtonEligibilityRequestPacket(
        ResourceLocation dimensionId,
        int colonyId,
        BlockPos buildingPos,
        int moduleRuntimeId,
        String moduleKey) {

    /**
     * Replaces a null moduleKey with an empty string, so encode, validation and the echoed
     * response always get a string.
     */
    public ButtonEligibilityRequestPacket {
        moduleKey = moduleKey == null ? "" : moduleKey;
    }

    /**
     * The field order here must match the argument order in decode, and the moduleKey limit of 256
     * must match the one used when reading.
     */
    public static void encode(ButtonEligibilityRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimensionId);
        buffer.writeInt(packet.colonyId);
        buffer.m_130064_(packet.buildingPos);
        buffer.writeInt(packet.moduleRuntimeId);
        buffer.m_130072_(packet.moduleKey, 256);
    }

    public static ButtonEligibilityRequestPacket decode(FriendlyByteBuf buffer) {
        return new ButtonEligibilityRequestPacket(buffer.m_130281_(), buffer.readInt(),
                buffer.m_130135_(), buffer.readInt(), buffer.m_130136_(256));
    }

    /**
     * enqueueWork defers validation and the reply to the queued task, while the packet is marked
     * handled straight away.
     */
    public static void handle(ButtonEligibilityRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // A null sender means no server player sent this, so nothing is validated or answered.
            if (sender == null) {
                return;
            }

            AnalogyTeachingEntryService.ValidationResult validation = AnalogyTeachingEntryService.validateBuildingContext(
                    sender,
                    packet.dimensionId,
                    packet.colonyId,
                    packet.buildingPos,
                    packet.moduleRuntimeId,
                    packet.moduleKey);

            boolean eligible = validation.valid();
            // On success the reason becomes the fixed text eligible, so a response with eligible
            // true never carries a failure reason.
            String reason = eligible ? "eligible" : validation.reason();
            // Only context_unloaded is left out of the info log; every other outcome, success
            // included, is logged.
            if (!"context_unloaded".equals(reason)) {
                LearnByAnalogyMod.LOGGER.info("[LearnByAnalogy][ReleaseBoundary] button_eligibility eligible={} reason={} colonyId={} buildingPos={} moduleRuntimeId={}",
                        eligible,
                        reason,
                        packet.colonyId,
                        packet.buildingPos,
                        packet.moduleRuntimeId);
            }

            // The reply is sent whether or not the module is eligible, and it carries the
            // request's identifiers unchanged.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sender),
                    new ButtonEligibilityResponsePacket(
                            packet.dimensionId,
                            packet.colonyId,
                            packet.buildingPos,
                            packet.moduleRuntimeId,
                            packet.moduleKey,
                            eligible,
                            reason));
        });
        ctx.setPacketHandled(true);
    }
}
