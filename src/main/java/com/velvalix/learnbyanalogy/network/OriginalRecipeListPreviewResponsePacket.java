/*
 * Carries one recipe-list preview from server to client. The server builds it with success, error
 * or failClosed, each of which copies the request's identity fields. encode writes the fields in a
 * fixed order, and decode reads them back in that order, throwing IllegalArgumentException on any
 * count, index or display value outside its limit. encodedPayloadBytes walks the same shape to
 * compute an upper byte bound and returns -1 when a check fails; isTransportSafe reports whether
 * that bound lies between 0 and MAX_ENCODED_PAYLOAD_BYTES. On receipt, handle queues the packet
 * for the client preview cache.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.client.OriginalRecipeListPreviewClientCache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client payload for one recipe-list preview.
 * Transport policy is fail-closed: the encoder size check and the decoder accept only the same
 * shape within bounded slots, candidates, counts, strings, and worst-case bytes.
 */
public record OriginalRecipeListPreviewResponsePacket(ResourceLocation dimensionId,
        int colonyId, BlockPos buildingPos, int moduleRuntimeId,
        String moduleKey, String nonce, boolean success, String message,
        int truncatedRecordCount, int omittedRecordCount, List<Entry> entries) {

    /**
     * The nine-slot limit also sizes the seen-slot arrays and caps displaySlotIndex and
     * cycleGroupId. MAX_TOTAL_CANDIDATE_STACKS caps candidates across the whole packet, well below
     * the 128 × 9 × 16 = 18,432 that the per-level limits alone would allow.
     */
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_SLOTS_PER_ENTRY = 9;
    public static final int MAX_CANDIDATES_PER_SLOT = 16;
    public static final int MAX_TOTAL_CANDIDATE_STACKS = 1024;
    public static final int MAX_TOKEN_LENGTH = 1024;
    public static final int MAX_MODULE_KEY_LENGTH = 256;
    public static final int MAX_NONCE_LENGTH = 64;
    public static final int MAX_STRING_LENGTH = 256;
    public static final int MAX_DISPLAY_COUNT = 64;
    /**
     * Counted once at the start of the byte bound, before any field.
     */
    public static final int SIMPLE_CHANNEL_DISCRIMINATOR_BYTES = 1;
    public static final long MAX_ENCODED_PAYLOAD_BYTES = 1_000_000L;

    /**
     * Character limit used only for the dimension id, both when sizing it and when failClosed
     * decides whether to keep the request's dimension.
     */
    private static final int MAX_RESOURCE_LOCATION_LENGTH = 32_767;
    /**
     * Replacement identity values for failClosed; each one fits its own string limit, so the
     * fallback response can be sized.
     */
    private static final ResourceLocation FAIL_CLOSED_DIMENSION =
            new ResourceLocation("minecraft", "overworld");
    private static final String FAIL_CLOSED_MODULE_KEY = "invalid";
    private static final String FAIL_CLOSED_NONCE = "0";
    private static final String FAIL_CLOSED_MESSAGE = "preview_response_invalid";

    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
     * the packet; it throws NullPointerException on a null list or a null element.
     */
    public OriginalRecipeListPreviewResponsePacket {
        entries = List.copyOf(entries);
    }

    /**
     * Echoes the request identity with no entries and zero counts; unlike failClosed it does not
     * check those values, so an oversized key or nonce makes encodedPayloadBytes return -1.
     */
    public static OriginalRecipeListPreviewResponsePacket error(
            OriginalRecipeListPreviewRequestPacket request, String message) {
        return new OriginalRecipeListPreviewResponsePacket(
                request.dimensionId(), request.colonyId(), request.buildingPos(),
                request.moduleRuntimeId(), request.moduleKey(), request.nonce(),
                false, message, 0, 0, List.of());
    }

    /**
     * The entries and counts are not checked here; they are checked only when encodedPayloadBytes
     * sizes the packet.
     */
    public static OriginalRecipeListPreviewResponsePacket success(
            OriginalRecipeListPreviewRequestPacket request,
            int truncatedRecordCount, int omittedRecordCount,
            List<Entry> entries) {
        return new OriginalRecipeListPreviewResponsePacket(
                request.dimensionId(), request.colonyId(), request.buildingPos(),
                request.moduleRuntimeId(), request.moduleKey(), request.nonce(),
                true, "ok", truncatedRecordCount, omittedRecordCount, entries);
    }

    /**
     * Upper bound of the {@link net.minecraft.network.FriendlyByteBuf} encoding in bytes,
     * or -1 when the packet does not have a valid, encodable shape.
     */
    public static long encodedPayloadBytes(OriginalRecipeListPreviewResponsePacket packet) {
        // Every limit breach below either returns -1 directly or throws ArithmeticException from
        // utfBytes, varIntBytes or add (including Math.addExact overflow), and the catch turns the
        // exception into -1.
        try {
            if (packet == null || packet.dimensionId() == null
                    || packet.buildingPos() == null || packet.entries() == null
                    || packet.truncatedRecordCount() < 0 || packet.omittedRecordCount() < 0
                    || packet.entries().size() > MAX_ENTRIES) {
                return -1L;
            }

            // Sizes are added in the same order that encode writes the fields.
            long bytes = SIMPLE_CHANNEL_DISCRIMINATOR_BYTES;
            bytes = add(bytes, utfBytes(packet.dimensionId().toString(),
                    MAX_RESOURCE_LOCATION_LENGTH));
            // Colony id, then eight bytes for the building position, then the module runtime id.
            bytes = add(bytes, Integer.BYTES);
            bytes = add(bytes, Long.BYTES);
            bytes = add(bytes, Integer.BYTES);
            bytes = add(bytes, utfBytes(packet.moduleKey(), MAX_MODULE_KEY_LENGTH));
            bytes = add(bytes, utfBytes(packet.nonce(), MAX_NONCE_LENGTH));
            // One byte for the success flag.
            bytes = add(bytes, Byte.BYTES);
            bytes = add(bytes, utfBytes(packet.message(), MAX_STRING_LENGTH));
            // Truncated count, omitted count and entry count, four bytes each.
            bytes = add(bytes, Integer.BYTES);
            bytes = add(bytes, Integer.BYTES);
            bytes = add(bytes, Integer.BYTES);

            // Running candidate total across all entries, checked slot by slot against
            // MAX_TOTAL_CANDIDATE_STACKS.
            int totalCandidateStacks = 0;
            for (Entry entry : packet.entries()) {
                if (entry == null || entry.token() == null || entry.token().isBlank()
                        || entry.slots() == null
                        || entry.slots().size() > MAX_SLOTS_PER_ENTRY) {
                    return -1L;
                }
                bytes = add(bytes, utfBytes(entry.token(), MAX_TOKEN_LENGTH));
                // Four bytes for the slot count that precedes the slots.
                bytes = add(bytes, Integer.BYTES);
                // A fresh array per entry stops two slots in one entry from sharing a display
                // index, while different entries may reuse the same indices.
                boolean[] seenSlots = new boolean[MAX_SLOTS_PER_ENTRY];
                for (Slot slot : entry.slots()) {
                    // The total check subtracts instead of adding, so it cannot overflow. For
                    // example, with 1020 already counted, a 5-candidate slot fails because 1020 >
                    // 1024 - 5 = 1019.
                    if (slot == null || slot.candidates() == null
                            || slot.displaySlotIndex() < 0
                            || slot.displaySlotIndex() >= MAX_SLOTS_PER_ENTRY
                            || seenSlots[slot.displaySlotIndex()]
                            || slot.requiredCount() < 1
                            || slot.requiredCount() > MAX_DISPLAY_COUNT
                            || slot.cycleGroupId() < -1
                            || slot.cycleGroupId() >= MAX_SLOTS_PER_ENTRY
                            || slot.candidates().isEmpty()
                            || slot.candidates().size() > MAX_CANDIDATES_PER_SLOT
                            || totalCandidateStacks
                                    > MAX_TOTAL_CANDIDATE_STACKS - slot.candidates().size()) {
                        return -1L;
                    }
                    seenSlots[slot.displaySlotIndex()] = true;
                    totalCandidateStacks += slot.candidates().size();
                    // Display index, required count, cycle group id and candidate count, four
                    // ints.
                    bytes = add(bytes, Integer.BYTES * 4);
                    for (Candidate candidate : slot.candidates()) {
                        if (candidate == null || candidate.displayCount() < 1
                                || candidate.displayCount() > MAX_DISPLAY_COUNT) {
                            return -1L;
                        }
                        // Each candidate costs its item id's length prefix plus its UTF-8 bytes,
                        // then four bytes for its display count.
                        bytes = add(bytes, utfBytes(candidate.itemId(), MAX_STRING_LENGTH));
                        bytes = add(bytes, Integer.BYTES);
                    }
                }
            }
            return bytes;
        } catch (ArithmeticException ignored) {
            return -1L;
        }
    }

    public static boolean isTransportSafe(OriginalRecipeListPreviewResponsePacket packet) {
        long bytes = encodedPayloadBytes(packet);
        // Because -1 signals an invalid shape, only bounds from 0 to one million bytes pass.
        return bytes >= 0L && bytes <= MAX_ENCODED_PAYLOAD_BYTES;
    }

    /** Mirrors Minecraft's character and UTF-8 byte limits for a written string. */
    public static boolean fitsWriteUtf(String value, int maxCharacters) {
        // The character limit is checked on UTF-16 length first; the byte check then allows up to
        // three UTF-8 bytes per allowed character, so a 64-character limit accepts at most 192
        // bytes. A null value fails.
        if (value == null || value.length() > maxCharacters) {
            return false;
        }
        int utf8Bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return utf8Bytes <= maxCharacters * 3;
    }

    /**
     * Always returns an encodable error response for the supplied request.
     * Missing or oversized request identity values are replaced with fixed values.
     */
    public static OriginalRecipeListPreviewResponsePacket failClosed(
            OriginalRecipeListPreviewRequestPacket request) {
        // The request's dimension is kept only when present and within the dimension-id limit;
        // otherwise the overworld is substituted.
        ResourceLocation dimension = request != null && request.dimensionId() != null
                && fitsWriteUtf(request.dimensionId().toString(), MAX_RESOURCE_LOCATION_LENGTH)
                ? request.dimensionId() : FAIL_CLOSED_DIMENSION;
        // A null request or position falls back to the fixed BlockPos constant.
        BlockPos position = request != null && request.buildingPos() != null
                ? request.buildingPos() : BlockPos.f_121853_;
        // The int fields have a fixed size and need no check; they default to 0 only when the
        // request is null.
        int colonyId = request == null ? 0 : request.colonyId();
        int runtimeId = request == null ? 0 : request.moduleRuntimeId();
        // Because fitsWriteUtf rejects null, a missing key or nonce also takes the fixed value.
        String key = request != null && fitsWriteUtf(request.moduleKey(), MAX_MODULE_KEY_LENGTH)
                ? request.moduleKey() : FAIL_CLOSED_MODULE_KEY;
        String nonce = request != null && fitsWriteUtf(request.nonce(), MAX_NONCE_LENGTH)
                ? request.nonce() : FAIL_CLOSED_NONCE;
        // With no entries and zero counts, none of the entry checks in encodedPayloadBytes apply
        // to this response.
        return new OriginalRecipeListPreviewResponsePacket(dimension, colonyId,
                position, runtimeId, key, nonce, false, FAIL_CLOSED_MESSAGE, 0, 0, List.of());
    }

    /**
     * Size of one string is its VarInt length prefix plus its UTF-8 bytes; for "abc" that is 1 + 3
     * = 4. A value that fails fitsWriteUtf throws, so the caller reports -1.
     */
    private static long utfBytes(String value, int maxCharacters) {
        if (!fitsWriteUtf(value, maxCharacters)) {
            throw new ArithmeticException("preview UTF value exceeds encoder limit");
        }
        int encoded = value.getBytes(StandardCharsets.UTF_8).length;
        return add(varIntBytes(encoded), encoded);
    }

    /**
     * Each pass drops 7 bits while any bit above the low 7 remains. For 300, one pass leaves 2 and
     * the loop ends, giving 2 bytes; 127 gives 1 and 128 gives 2.
     */
    private static int varIntBytes(int value) {
        if (value < 0) {
            throw new ArithmeticException("negative VarInt length");
        }
        int remaining = value;
        int bytes = 1;
        while ((remaining & -128) != 0) {
            remaining >>>= 7;
            bytes++;
        }
        return bytes;
    }

    /**
     * Negative sizes and overflow both throw, so a wrapped or negative total is never returned as
     * a bound.
     */
    private static long add(long left, long right) {
        if (right < 0L) {
            throw new ArithmeticException("negative encoded field size");
        }
        return Math.addExact(left, right);
    }

    public int slotCount() {
        return entries.stream().mapToInt(entry -> entry.slots().size()).sum();
    }

    /**
     * For a packet that passes encodedPayloadBytes, this is at most 1024.
     */
    public int candidateStackCount() {
        return entries.stream().flatMap(entry -> entry.slots().stream())
                .mapToInt(slot -> slot.candidates().size()).sum();
    }

    public record Candidate(String itemId, int displayCount) { }
    /**
     * The constructor copies candidates, so a null list or null candidate throws, and later edits
     * to the source list do not show.
     */
    public record Slot(int displaySlotIndex, int requiredCount,
            int cycleGroupId, List<Candidate> candidates) {
        public Slot { candidates = List.copyOf(candidates); }
    }
    /**
     * The slots are copied in the same way as Slot copies its candidates.
     */
    public record Entry(String token, List<Slot> slots) {
        public Entry { slots = List.copyOf(slots); }
    }

    /**
     * Performs none of the limit checks itself; the byte bound relies on this exact write order.
     */
    public static void encode(OriginalRecipeListPreviewResponsePacket packet,
            FriendlyByteBuf buf) {
        buf.m_130085_(packet.dimensionId);
        buf.writeInt(packet.colonyId);
        buf.m_130064_(packet.buildingPos);
        buf.writeInt(packet.moduleRuntimeId);
        buf.m_130072_(packet.moduleKey, MAX_MODULE_KEY_LENGTH);
        buf.m_130072_(packet.nonce, MAX_NONCE_LENGTH);
        buf.writeBoolean(packet.success);
        buf.m_130072_(packet.message, MAX_STRING_LENGTH);
        buf.writeInt(packet.truncatedRecordCount);
        buf.writeInt(packet.omittedRecordCount);
        // Entry, slot and candidate counts precede their items so that decode knows how many to
        // read.
        buf.writeInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.m_130072_(entry.token, MAX_TOKEN_LENGTH);
            buf.writeInt(entry.slots.size());
            for (Slot slot : entry.slots) {
                buf.writeInt(slot.displaySlotIndex);
                buf.writeInt(slot.requiredCount);
                buf.writeInt(slot.cycleGroupId);
                buf.writeInt(slot.candidates.size());
                for (Candidate candidate : slot.candidates) {
                    buf.m_130072_(candidate.itemId, MAX_STRING_LENGTH);
                    buf.writeInt(candidate.displayCount);
                }
            }
        }
    }

    public static OriginalRecipeListPreviewResponsePacket decode(FriendlyByteBuf buf) {
        // Reads in encode's order; any limit breach throws IllegalArgumentException before a
        // packet is built.
        ResourceLocation dimension = buf.m_130281_();
        int colonyId = buf.readInt();
        BlockPos pos = buf.m_130135_();
        int moduleRuntimeId = buf.readInt();
        String moduleKey = buf.m_130136_(MAX_MODULE_KEY_LENGTH);
        String nonce = buf.m_130136_(MAX_NONCE_LENGTH);
        boolean success = buf.readBoolean();
        String message = buf.m_130136_(MAX_STRING_LENGTH);
        int truncated = buf.readInt();
        int omitted = buf.readInt();
        if (truncated < 0 || omitted < 0) {
            throw new IllegalArgumentException("negative preview metadata count");
        }
        int entryCount = buf.readInt();
        // Checked before the count sizes the ArrayList, so an out-of-range count never allocates.
        if (entryCount < 0 || entryCount > MAX_ENTRIES) {
            throw new IllegalArgumentException("preview entry count exceeds limit");
        }
        int totalCandidateStacks = 0;
        List<Entry> entries = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            String token = buf.m_130136_(MAX_TOKEN_LENGTH);
            if (token.isBlank()) {
                throw new IllegalArgumentException("blank preview token");
            }
            int slotCount = buf.readInt();
            if (slotCount < 0 || slotCount > MAX_SLOTS_PER_ENTRY) {
                throw new IllegalArgumentException("preview slot count exceeds limit");
            }
            // Duplicate display indices are tracked per entry, matching encodedPayloadBytes.
            boolean[] seen = new boolean[MAX_SLOTS_PER_ENTRY];
            List<Slot> slots = new ArrayList<>(slotCount);
            for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                int displayIndex = buf.readInt();
                int requiredCount = buf.readInt();
                int cycleGroupId = buf.readInt();
                int candidateCount = buf.readInt();
                // All four ints are read before the check, and these are the same slot rules that
                // encodedPayloadBytes applies.
                if (displayIndex < 0 || displayIndex >= MAX_SLOTS_PER_ENTRY
                        || seen[displayIndex] || requiredCount < 1
                        || requiredCount > MAX_DISPLAY_COUNT
                        || cycleGroupId < -1
                        || cycleGroupId >= MAX_SLOTS_PER_ENTRY
                        || candidateCount < 1
                        || candidateCount > MAX_CANDIDATES_PER_SLOT
                        || totalCandidateStacks
                                > MAX_TOTAL_CANDIDATE_STACKS - candidateCount) {
                    throw new IllegalArgumentException("invalid preview slot");
                }
                seen[displayIndex] = true;
                List<Candidate> candidates = new ArrayList<>(candidateCount);
                for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
                    String itemId = buf.m_130136_(MAX_STRING_LENGTH);
                    int displayCount = buf.readInt();
                    if (displayCount < 1 || displayCount > MAX_DISPLAY_COUNT) {
                        throw new IllegalArgumentException("invalid preview candidate count");
                    }
                    candidates.add(new Candidate(itemId, displayCount));
                }
                // Added only after every candidate in the slot has been read and checked.
                totalCandidateStacks += candidateCount;
                slots.add(new Slot(displayIndex, requiredCount, cycleGroupId, candidates));
            }
            entries.add(new Entry(token, slots));
        }
        return new OriginalRecipeListPreviewResponsePacket(dimension, colonyId, pos,
                moduleRuntimeId, moduleKey, nonce, success, message, truncated, omitted, entries);
    }

    public static void handle(OriginalRecipeListPreviewResponsePacket packet,
            Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The cache update runs later on the main thread, and only when running on the client
        // side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> OriginalRecipeListPreviewClientCache.accept(packet)));
        // Marks the packet handled now, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}
