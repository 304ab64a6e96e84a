/*
 * Sends the server's list of learned recipes for an open menu to the client, tagged with the
 * container id and request id. The compact constructor clamps the total and caps the entries, so
 * encode never writes more entries than decode accepts. decode rejects an entry count outside
 * 0..64 before reading any entries. handle passes the packet to the client-side handler on the
 * main thread.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.client.screen.LearnedRecipeListClientHandler;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LearnedRecipeListResponsePacket(int containerId, long requestId, int totalRecordCount,
        List<Entry> entries) {
    /**
     * Package-visible so the request side can cap its list to the same size.
     */
    static final int MAX_ENTRIES = 64;

    private static final int MAX_STRING_LENGTH = 256;
    private static final int MAX_SELECTOR_LENGTH = 1024;

    /**
     * A negative total becomes 0, and only the first 64 entries are kept. A list of 70 therefore
     * becomes 64, while the caller's totalRecordCount is kept as given.
     */
    public LearnedRecipeListResponsePacket {
        totalRecordCount = Math.max(0, totalRecordCount);
        entries = List.copyOf(entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries);
    }

    public static void encode(LearnedRecipeListResponsePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.writeLong(packet.requestId);
        buffer.writeInt(packet.totalRecordCount);
        buffer.writeInt(packet.entries.size());
        for (var entry : packet.entries) {
            buffer.m_130072_(entry.outputItemId, MAX_STRING_LENGTH);
            buffer.m_130072_(entry.outputDisplayName, MAX_STRING_LENGTH);
            buffer.writeInt(entry.outputCount);
            buffer.m_130072_(entry.recipeId, MAX_STRING_LENGTH);
            buffer.writeInt(entry.ingredientGroupCount);
            buffer.m_130072_(entry.selectorToken, MAX_SELECTOR_LENGTH);
        }
    }

    public static LearnedRecipeListResponsePacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.readInt();
        long requestId = buffer.readLong();
        int totalRecordCount = buffer.readInt();
        int entryCount = buffer.readInt();
        // DecoderException rejects the packet before a list is sized from an untrusted count.
        if (entryCount < 0 || entryCount > MAX_ENTRIES) {
            throw new DecoderException("LearnedRecipeListResponsePacket entryCount "
                    + entryCount + " is outside accepted range 0.." + MAX_ENTRIES);
        }
        var entries = new ArrayList<Entry>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            entries.add(new Entry(
                    buffer.m_130136_(MAX_STRING_LENGTH),
                    buffer.m_130136_(MAX_STRING_LENGTH),
                    buffer.readInt(),
                    buffer.m_130136_(MAX_STRING_LENGTH),
                    buffer.readInt(),
                    buffer.m_130136_(MAX_SELECTOR_LENGTH)));
        }
        return new LearnedRecipeListResponsePacket(containerId, requestId, totalRecordCount, entries);
    }

    /**
     * The handler runs only on the client; the packet is marked handled on either side.
     */
    public static void handle(LearnedRecipeListResponsePacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LearnedRecipeListClientHandler.handle(packet)));
        ctx.setPacketHandled(true);
    }

    public record Entry(String outputItemId, String outputDisplayName, int outputCount,
                        String recipeId, int ingredientGroupCount, String selectorToken) {
    }
}
