/*
 * Carries the server's eligibility verdict for one building module back to the client. decode
 * rebuilds the packet in the same field order that encode writes. The handler passes the
 * identifiers and the eligible flag to ClientButtonEligibility.apply on the client only. The
 * reason string is sent over the network but is not passed to that call.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.client.ClientButtonEligibility;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ButtonEligibilityResponsePacket(
        ResourceLocation dimensionId,
        int colonyId,
        BlockPos buildingPos,
        int moduleRuntimeId,
        String moduleKey,
        boolean eligible,
        String reason) {

    public ButtonEligibilityResponsePacket {
        moduleKey = moduleKey == null ? "" : moduleKey;
        // A null reason falls back to context_invalid, so a response built without a reason still
        // reads as a failure; the limit of 64 in encode and decode applies to whatever reason is
        // kept.
        reason = reason == null ? "context_invalid" : reason;
    }

    public static void encode(ButtonEligibilityResponsePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimensionId);
        buffer.writeInt(packet.colonyId);
        buffer.m_130064_(packet.buildingPos);
        buffer.writeInt(packet.moduleRuntimeId);
        buffer.m_130072_(packet.moduleKey, 256);
        buffer.writeBoolean(packet.eligible);
        buffer.m_130072_(packet.reason, 64);
    }

    public static ButtonEligibilityResponsePacket decode(FriendlyByteBuf buffer) {
        return new ButtonEligibilityResponsePacket(buffer.m_130281_(), buffer.readInt(),
                buffer.m_130135_(), buffer.readInt(), buffer.m_130136_(256),
                buffer.readBoolean(), buffer.m_130136_(64));
    }

    public static void handle(ButtonEligibilityResponsePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // DistExecutor.unsafeRunWhenOn calls ClientButtonEligibility.apply only on the client
        // distribution, so a dedicated server never runs the client call.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientButtonEligibility.apply(
                packet.dimensionId,
                packet.colonyId,
                packet.buildingPos,
                packet.moduleRuntimeId,
                packet.moduleKey,
                packet.eligible)));
        ctx.setPacketHandled(true);
    }
}
