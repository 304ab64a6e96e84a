/*
 * Carries the server's answer to a request for one learned recipe's detail to the client. encode
 * writes a fixed header (container id, selector token, success flag, message). Only when the
 * answer succeeded and has a detail does it then write the output fields, the truncation totals
 * and each ingredient group with its candidates. decode reads the same order back and checks every
 * count against the limits below before building lists. handle queues the client-side handler on
 * the main thread.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.client.screen.LearnedRecipeDetailClientHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LearnedRecipeDetailResponsePacket(int containerId, String selectorToken, boolean success,
        String message, Detail detail) {
    public static final int MAX_SELECTOR_LENGTH = 1024;
    public static final int MAX_STRING_LENGTH = 256;
    /**
     * decode rejects anything past these limits: at most 9 groups, 32 candidates per group and 128
     * candidates in all. encode does not check them, so whoever builds a packet must stay within
     * them.
     */
    public static final int MAX_GROUPS = 9;
    public static final int MAX_CANDIDATES_PER_GROUP = 32;
    public static final int MAX_CANDIDATES_TOTAL = 128;

    /**
     * A failure carries no detail, so encode stops after the header and decode rebuilds it through
     * this same method.
     */
    public static LearnedRecipeDetailResponsePacket error(int containerId, String selectorToken, String message) {
        return new LearnedRecipeDetailResponsePacket(containerId, selectorToken, false, message, null);
    }

    public static void encode(LearnedRecipeDetailResponsePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.m_130072_(packet.selectorToken, MAX_SELECTOR_LENGTH);
        buffer.writeBoolean(packet.success);
        buffer.m_130072_(packet.message, MAX_STRING_LENGTH);
        // A failed or detail-less packet ends here; decode relies on the success flag alone to
        // know whether a detail section follows.
        if (!packet.success || packet.detail == null) {
            return;
        }
        var detail = packet.detail;
        buffer.m_130072_(detail.outputItemId, MAX_STRING_LENGTH);
        buffer.m_130072_(detail.outputDisplayName, MAX_STRING_LENGTH);
        buffer.writeInt(detail.outputCount);
        buffer.m_130072_(detail.recipeId, MAX_STRING_LENGTH);
        buffer.writeInt(detail.gridSize);
        buffer.writeBoolean(detail.truncated);
        buffer.writeInt(detail.originalCandidateTotal);
        buffer.writeInt(detail.previewCandidateTotal);
        // Group and candidate counts go before their items so decode can check the count before
        // reading any items.
        buffer.writeInt(detail.groups.size());
        for (var group : detail.groups) {
            buffer.writeInt(group.logicalGroupIndex);
            buffer.writeInt(group.requiredCount);
            buffer.writeInt(group.originalCandidateCount);
            buffer.writeBoolean(group.truncated);
            buffer.writeInt(group.cycleGroupId);
            buffer.writeInt(group.candidates.size());
            for (var candidate : group.candidates) {
                buffer.m_130072_(candidate.itemId, MAX_STRING_LENGTH);
                buffer.writeInt(candidate.displayCount);
            }
        }
    }

    public static LearnedRecipeDetailResponsePacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.readInt();
        String selectorToken = buffer.m_130136_(MAX_SELECTOR_LENGTH);
        boolean success = buffer.readBoolean();
        String message = buffer.m_130136_(MAX_STRING_LENGTH);
        // Mirrors the early return in encode: no detail bytes follow a failure.
        if (!success) {
            return error(containerId, selectorToken, message);
        }
        String itemId = buffer.m_130136_(MAX_STRING_LENGTH);
        String displayName = buffer.m_130136_(MAX_STRING_LENGTH);
        int outputCount = buffer.readInt();
        String recipeId = buffer.m_130136_(MAX_STRING_LENGTH);
        int gridSize = buffer.readInt();
        boolean truncated = buffer.readBoolean();
        int originalCandidateTotal = buffer.readInt();
        int previewCandidateTotal = buffer.readInt();
        // Totals must be non-negative, the preview total at most 128, and an untruncated detail
        // must preview everything. For example, truncated=false with original 12 and preview 10 is
        // rejected; the same numbers with truncated=true pass.
        if (originalCandidateTotal < 0 || previewCandidateTotal < 0 || previewCandidateTotal > MAX_CANDIDATES_TOTAL
                || (!truncated && originalCandidateTotal != previewCandidateTotal)) {
            throw new IllegalArgumentException("detail truncation metadata is invalid");
        }
        int groupCount = buffer.readInt();
        if (groupCount < 0 || groupCount > MAX_GROUPS) {
            throw new IllegalArgumentException("detail group count exceeds safe limit");
        }
        var groups = new ArrayList<Group>(groupCount);
        int decodedCandidateTotal = 0;
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            int logicalGroupIndex = buffer.readInt();
            int requiredCount = buffer.readInt();
            int originalTotalForGroup = buffer.readInt();
            boolean groupTruncated = buffer.readBoolean();
            int cycleGroupId = buffer.readInt();
            int candidateCount = buffer.readInt();
            // Checked before any candidate of this group is read. cycleGroupId must lie in -1..8.
            // The group's original count may not be below what is shown, and must equal it when
            // the group is not truncated. The running sum is also bounded: 120 candidates already
            // read plus a group of 10 makes 130, which exceeds 128 and fails.
            if (candidateCount < 0 || candidateCount > MAX_CANDIDATES_PER_GROUP
                    || decodedCandidateTotal + candidateCount > MAX_CANDIDATES_TOTAL
                    || cycleGroupId < -1 || cycleGroupId >= MAX_GROUPS
                    || originalTotalForGroup < candidateCount
                    || (!groupTruncated && originalTotalForGroup != candidateCount)) {
                throw new IllegalArgumentException("detail candidate count exceeds safe limit");
            }
            var candidates = new ArrayList<Candidate>(candidateCount);
            for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
                candidates.add(new Candidate(buffer.m_130136_(MAX_STRING_LENGTH), buffer.readInt()));
            }
            decodedCandidateTotal += candidateCount;
            groups.add(new Group(logicalGroupIndex, requiredCount, originalTotalForGroup, groupTruncated,
                    cycleGroupId, candidates));
        }
        // The declared preview total must equal the candidates actually read across all groups, so
        // the header and the body cannot disagree.
        if (decodedCandidateTotal != previewCandidateTotal) {
            throw new IllegalArgumentException("detail preview candidate total is invalid");
        }
        return new LearnedRecipeDetailResponsePacket(containerId, selectorToken, true, message,
                new Detail(itemId, displayName, outputCount, recipeId, gridSize, truncated,
                        originalCandidateTotal, previewCandidateTotal, groups));
    }

    /**
     * Only clients run the handler; on a dedicated server the queued task does nothing. The packet
     * is marked handled in either case.
     */
    public static void handle(LearnedRecipeDetailResponsePacket packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LearnedRecipeDetailClientHandler.handle(packet)));
        ctx.setPacketHandled(true);
    }

    public record Detail(String outputItemId, String outputDisplayName, int outputCount, String recipeId,
            int gridSize, boolean truncated, int originalCandidateTotal, int previewCandidateTotal,
            List<Group> groups) {
        /**
         * List.copyOf makes the group list unmodifiable and throws on a null list or null element.
         */
        public Detail {
            groups = List.copyOf(groups);
        }
    }

    public record Group(int logicalGroupIndex, int requiredCount, int originalCandidateCount, boolean truncated,
            int cycleGroupId, List<Candidate> candidates) {
        /**
         * Same unmodifiable copy for candidates, so a decoded packet cannot be changed after the
         * checks above.
         */
        public Group {
            candidates = List.copyOf(candidates);
        }
    }

    public record Candidate(String itemId, int displayCount) {
    }
}
