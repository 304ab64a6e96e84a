/*
 * Carries one page of recipe-list results from server to client, tagged with a container id and a
 * request id. The compact constructor clamps the paging values and keeps at most 20 entries, so
 * the entry count that encode writes is within what decode accepts. decode reads fields back in
 * write order and rebuilds the packet through the same constructor, and handle queues it for the
 * client recipe-list handler.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.client.screen.RecipeListClientHandler;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RecipeListResponsePacket(int containerId, long requestId, int page,
                                      int pageSize, int totalMatchedCount,
                                      boolean hasPreviousPage, boolean hasNextPage,
                                      List<Entry> entries) {

    private static final int MAX_ENTRIES = 20;
    private static final int MAX_STRING_LENGTH = 256;

    /**
     * For example, page -3 with pageSize 50 and 25 entries becomes page 0, pageSize 20 and the
     * first 20 entries, and pageSize 0 becomes 1; the two page flags pass through unchanged.
     */
    public RecipeListResponsePacket {
        page = Math.max(0, page);
        pageSize = Math.max(1, Math.min(pageSize, MAX_ENTRIES));
        totalMatchedCount = Math.max(0, totalMatchedCount);
        // List.copyOf stores an independent unmodifiable list and throws on a null list or
        // element.
        entries = List.copyOf(entries.size() > MAX_ENTRIES
                ? entries.subList(0, MAX_ENTRIES)
                : entries);
    }

    public record Entry(String recipeId, String outputItemId,
                        String outputDisplayName, int outputCount) { }

    public static void encode(RecipeListResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.containerId);
        buf.writeLong(packet.requestId);
        buf.writeInt(packet.page);
        buf.writeInt(packet.pageSize);
        buf.writeInt(packet.totalMatchedCount);
        buf.writeBoolean(packet.hasPreviousPage);
        buf.writeBoolean(packet.hasNextPage);
        buf.writeInt(packet.entries.size());
        // Each entry is three strings, each limited to 256 characters, then the output count,
        // written as is.
        for (Entry entry : packet.entries) {
            buf.m_130072_(entry.recipeId, MAX_STRING_LENGTH);
            buf.m_130072_(entry.outputItemId, MAX_STRING_LENGTH);
            buf.m_130072_(entry.outputDisplayName, MAX_STRING_LENGTH);
            buf.writeInt(entry.outputCount);
        }
    }

    public static RecipeListResponsePacket decode(FriendlyByteBuf buf) {
        int containerId = buf.readInt();
        long requestId = buf.readLong();
        int page = buf.readInt();
        int pageSize = buf.readInt();
        int totalMatchedCount = buf.readInt();
        boolean hasPreviousPage = buf.readBoolean();
        boolean hasNextPage = buf.readBoolean();
        int count = buf.readInt();
        // Checked before sizing the list; a negative or over-20 count ends decoding with
        // DecoderException.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new DecoderException("RecipeListResponsePacket entryCount "
                    + count + " is outside accepted range 0 through " + MAX_ENTRIES);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the three strings and the count are read
            // in the order encode wrote them.
            entries.add(new Entry(
                    buf.m_130136_(MAX_STRING_LENGTH),
                    buf.m_130136_(MAX_STRING_LENGTH),
                    buf.m_130136_(MAX_STRING_LENGTH),
                    buf.readInt()));
        }
        // Going through the constructor reapplies its clamps to the page values read from the
        // buffer.
        return new RecipeListResponsePacket(containerId, requestId, page, pageSize,
                totalMatchedCount, hasPreviousPage, hasNextPage, entries);
    }

    public static void handle(RecipeListResponsePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The handler runs later on the main thread, and only on the client side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RecipeListClientHandler.handle(packet)));
        ctx.setPacketHandled(true);
    }
}
