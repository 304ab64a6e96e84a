/*
 * Asks the server to open the analogy teaching menu for one building module, identified by
 * dimension, colony, position, runtime id and key. The fields are written and read in the same
 * fixed order. On the server thread the handler passes them to
 * AnalogyTeachingEntryService.validateAndOpen with the source tag "building_gui".
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record OpenAnalogyTeachingFromBuildingPacket(ResourceLocation dimensionId, int colonyId, BlockPos buildingPos,
        int moduleRuntimeId, String moduleKey) {
    /**
     * A null moduleKey becomes an empty string, so encode always has a string to write.
     */
    public OpenAnalogyTeachingFromBuildingPacket {
        moduleKey = moduleKey == null ? "" : moduleKey;
    }

    public static void encode(OpenAnalogyTeachingFromBuildingPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimensionId);
        buffer.writeInt(packet.colonyId);
        buffer.m_130064_(packet.buildingPos);
        buffer.writeInt(packet.moduleRuntimeId);
        // The 256 limit here must match the one in decode, or valid keys fail to read.
        buffer.m_130072_(packet.moduleKey, 256);
    }

    public static OpenAnalogyTeachingFromBuildingPacket decode(FriendlyByteBuf buffer) {
        return new OpenAnalogyTeachingFromBuildingPacket(
                buffer.m_130281_(),
                buffer.readInt(),
                buffer.m_130135_(),
                buffer.readInt(),
                buffer.m_130136_(256));
    }

    public static void handle(OpenAnalogyTeachingFromBuildingPacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // With no server player as sender there is nothing to open, so the packet is ignored.
            if (sender == null) {
                return;
            }
            AnalogyTeachingEntryService.validateAndOpen(sender, packet.dimensionId, packet.colonyId,
                    packet.buildingPos, packet.moduleRuntimeId, packet.moduleKey, "building_gui");
        });
        ctx.setPacketHandled(true);
    }
}
