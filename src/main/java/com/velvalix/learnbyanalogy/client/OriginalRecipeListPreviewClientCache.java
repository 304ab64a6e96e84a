/*
 * Holds the client's single active original-recipe-list preview request. begin creates a fresh
 * context with a random nonce and no entries, replacing any earlier one. accept takes a response
 * packet only if its selector and nonce match that context, and then stores the packet's entries
 * by token. get and markApplied act only for a caller whose context still matches the active one,
 * and clearSessionState drops the context on logout.
 */
package com.velvalix.learnbyanalogy.client;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class OriginalRecipeListPreviewClientCache {
    private static final String RESPONSE_LOG_PREFIX = "[LBA-ListPreviewResponse]";
    /**
     * A single static slot with no synchronization; begin, accept and clearSessionState all
     * overwrite it.
     */
    private static Context active;

    private OriginalRecipeListPreviewClientCache() {
    }

    public static Context begin(ResourceLocation dimension, int colonyId, BlockPos position, int runtimeId, String moduleKey) {
        // The random nonce means that responses to an earlier begin for the same module fail
        // matches and are dropped. Entries start as an immutable empty map, while the
        // applied-token map is mutable.
        active = new Context(dimension, colonyId, position, runtimeId, moduleKey, UUID.randomUUID().toString(), Map.of(), new LinkedHashMap<>());
        return active;
    }

    public static boolean clearSessionState() {
        boolean hadActiveState = active != null;
        active = null;
        return hadActiveState;
    }

    public static void accept(OriginalRecipeListPreviewResponsePacket packet) {
        // Responses with no active context, or for another selector or an old nonce, are dropped
        // without logging.
        if (active == null || !active.matches(packet)) return;
        if (!packet.success()) {
            LearnByAnalogyMod.LOGGER.debug("{} accepted=false reason={} entries=0 slots=0 candidates=0 truncated=0 omitted={}", RESPONSE_LOG_PREFIX, packet.message(), packet.omittedRecordCount());
            return;
        }
        Map<String, OriginalRecipeListPreviewResponsePacket.Entry> entries = new LinkedHashMap<>();
        // putIfAbsent keeps the first entry for a repeated token; entries with tokens A, B, A
        // store two entries, and A keeps its first value.
        for (OriginalRecipeListPreviewResponsePacket.Entry entry : packet.entries()) entries.putIfAbsent(entry.token(), entry);
        // withEntries reuses the same appliedTokens map, so tokens marked before the response
        // arrived stay marked.
        active = active.withEntries(Map.copyOf(entries));
        LearnByAnalogyMod.LOGGER.debug(
            "{} accepted=true reason={} entries={} slots={} candidates={} truncated={} omitted={}",
            RESPONSE_LOG_PREFIX,
            packet.message(),
            entries.size(),
            packet.slotCount(),
            packet.candidateStackCount(),
            packet.truncatedRecordCount(),
            packet.omittedRecordCount());
    }

    public static OriginalRecipeListPreviewResponsePacket.Entry get(Context context, String token) {
        // A caller holding a context from before a newer begin gets null, even if the token
        // exists.
        return active == null || context == null || !active.sameSelectorAndNonce(context) ? null : active.entries.get(token);
    }

    public static boolean markApplied(Context context, String token) {
        // Each token can be marked once per context, and at most 10 tokens are accepted per
        // context. A repeated token or one past the cap returns false.
        if (active == null || !active.sameSelectorAndNonce(context) || active.appliedTokens.containsKey(token) || active.appliedTokens.size() >= 10) return false;
        active.appliedTokens.put(token, Boolean.TRUE);
        return true;
    }

    public record Context(ResourceLocation dimensionId, int colonyId, BlockPos buildingPos, int moduleRuntimeId, String moduleKey, String nonce,
        Map<String, OriginalRecipeListPreviewResponsePacket.Entry> entries, Map<String, Boolean> appliedTokens) {
        private boolean matches(OriginalRecipeListPreviewResponsePacket packet) {
            return dimensionId.equals(packet.dimensionId()) && colonyId == packet.colonyId() && buildingPos.equals(packet.buildingPos())
                && moduleRuntimeId == packet.moduleRuntimeId() && moduleKey.equals(packet.moduleKey()) && nonce.equals(packet.nonce());
        }

        /**
         * Entries and applied tokens are not compared, so the context returned by begin still
         * matches after accept swaps in the entries.
         */
        private boolean sameSelectorAndNonce(Context other) {
            return dimensionId.equals(other.dimensionId) && colonyId == other.colonyId && buildingPos.equals(other.buildingPos)
                && moduleRuntimeId == other.moduleRuntimeId && moduleKey.equals(other.moduleKey) && nonce.equals(other.nonce);
        }

        private Context withEntries(Map<String, OriginalRecipeListPreviewResponsePacket.Entry> next) {
            return new Context(dimensionId, colonyId, buildingPos, moduleRuntimeId, moduleKey, nonce, next, appliedTokens);
        }
    }
}
