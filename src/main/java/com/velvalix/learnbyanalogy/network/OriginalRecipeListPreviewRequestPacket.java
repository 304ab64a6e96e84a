/*
 * Lets a client ask for a preview of a building module's original recipe list, tagged with a
 * nonce. On the server thread the handler first checks the packet's own fields, then the building
 * context, and only then builds the preview projection. If the sender is known, every outcome is
 * answered through respond. respond measures the encoded size of the response against the payload
 * budget and swaps in a fail-closed response if it is too big, so an oversized preview is never
 * sent.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;
import com.velvalix.learnbyanalogy.service.OriginalRecipeListPreviewProjectionBuilder;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record OriginalRecipeListPreviewRequestPacket(ResourceLocation dimensionId, int colonyId,
        BlockPos buildingPos, int moduleRuntimeId, String moduleKey, String nonce) {
    private static final String LOG_PREFIX = "[LBA-ListPreviewRequest]";

    public static void encode(OriginalRecipeListPreviewRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimensionId);
        buffer.writeInt(packet.colonyId);
        buffer.m_130064_(packet.buildingPos);
        buffer.writeInt(packet.moduleRuntimeId);
        buffer.m_130072_(packet.moduleKey, OriginalRecipeListPreviewResponsePacket.MAX_MODULE_KEY_LENGTH);
        buffer.m_130072_(packet.nonce, OriginalRecipeListPreviewResponsePacket.MAX_NONCE_LENGTH);
    }

    public static OriginalRecipeListPreviewRequestPacket decode(FriendlyByteBuf buffer) {
        return new OriginalRecipeListPreviewRequestPacket(buffer.m_130281_(), buffer.readInt(), buffer.m_130135_(),
                buffer.readInt(), buffer.m_130136_(OriginalRecipeListPreviewResponsePacket.MAX_MODULE_KEY_LENGTH),
                buffer.m_130136_(OriginalRecipeListPreviewResponsePacket.MAX_NONCE_LENGTH));
    }

    public static void handle(OriginalRecipeListPreviewRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> {
            var sender = ctx.getSender();
            var invalid = validate(packet);
            // Without a sender there is nobody to answer. A packet that fails validate is answered
            // with an error carrying "invalid_request".
            if (sender == null || invalid != null) {
                if (sender != null) {
                    respond(sender, packet, OriginalRecipeListPreviewResponsePacket.error(packet, invalid));
                }
                return;
            }
            // Context validation runs only after the field checks, so it never sees null ids or an
            // oversized key.
            var validation = AnalogyTeachingEntryService.validateBuildingContext(sender, packet.dimensionId,
                    packet.colonyId, packet.buildingPos, packet.moduleRuntimeId, packet.moduleKey);
            if (!validation.valid()) {
                respond(sender, packet, OriginalRecipeListPreviewResponsePacket.error(packet, validation.reason()));
                return;
            }
            // The builder gets the validation result, so it works on the same context that was
            // just checked.
            respond(sender, packet, OriginalRecipeListPreviewProjectionBuilder.build(packet, validation));
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns a reason string, or null when the packet is usable. It rejects any null field, a
     * module key or nonce longer than its limit, and a blank nonce.
     */
    private static String validate(OriginalRecipeListPreviewRequestPacket packet) {
        if (packet.dimensionId == null || packet.buildingPos == null || packet.moduleKey == null || packet.nonce == null
                || packet.moduleKey.length() > OriginalRecipeListPreviewResponsePacket.MAX_MODULE_KEY_LENGTH
                || packet.nonce.isBlank() || packet.nonce.length() > OriginalRecipeListPreviewResponsePacket.MAX_NONCE_LENGTH) {
            return "invalid_request";
        }
        return null;
    }

    private static void respond(ServerPlayer player, OriginalRecipeListPreviewRequestPacket request,
            OriginalRecipeListPreviewResponsePacket response) {
        // A negative size or one over budget replaces the response with failClosed(request). The
        // log records the replaced response's entry and omitted counts. If the replacement is also
        // out of bounds, respond throws rather than send it.
        long bytes = OriginalRecipeListPreviewResponsePacket.encodedPayloadBytes(response);
        var safeResponse = response;
        if (bytes < 0L || bytes > OriginalRecipeListPreviewResponsePacket.MAX_ENCODED_PAYLOAD_BYTES) {
            safeResponse = OriginalRecipeListPreviewResponsePacket.failClosed(request);
            long safeBytes = OriginalRecipeListPreviewResponsePacket.encodedPayloadBytes(safeResponse);
            LearnByAnalogyMod.LOGGER.warn(
                    "{} failClosed calculatedBytes={} budget={} emittedEntries={} omittedEntries={}",
                    LOG_PREFIX, bytes, OriginalRecipeListPreviewResponsePacket.MAX_ENCODED_PAYLOAD_BYTES,
                    response.entries().size(), response.omittedRecordCount());
            if (safeBytes < 0L || safeBytes > OriginalRecipeListPreviewResponsePacket.MAX_ENCODED_PAYLOAD_BYTES) {
                throw new IllegalStateException("bounded preview fail-closed response invariant failed");
            }
            bytes = safeBytes;
        }
        // Logs the response actually sent and its measured size, not the one originally built.
        LearnByAnalogyMod.LOGGER.debug(
                "{} accepted={} dimension={} colony={} building={} moduleRuntimeId={} moduleKey={} "
                        + "nonce={} entries={} slots={} candidates={} truncated={} omitted={} reason={} bytes={}",
                LOG_PREFIX, safeResponse.success(), request.dimensionId, request.colonyId, request.buildingPos,
                request.moduleRuntimeId, request.moduleKey, request.nonce, safeResponse.entries().size(),
                safeResponse.slotCount(), safeResponse.candidateStackCount(), safeResponse.truncatedRecordCount(),
                safeResponse.omittedRecordCount(), safeResponse.message(), bytes);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), safeResponse);
    }
}
