/*
 * Decides which item candidates show in dynamic previews. A fixed set of registry ids is hidden,
 * and SUPPRESSED_ITEM_IDS serves both the stack check and the id check. createPreviewCandidates
 * splits a list into the kept items and the distinct suppressed ids. logOnce writes a
 * deduplicated, capped debug line for each distinct filtering outcome, using a static set shared
 * across calls and guarded by its own lock.
 */
package com.velvalix.learnbyanalogy.client;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class DynamicPreviewCandidatePolicy {
    /**
     * The signature set is never cleared, so once this many distinct signatures are stored,
     * logOnce stays silent for new combinations for the rest of the process.
     */
    public static final int MAX_LOGGED_SIGNATURES = 64;
    private static final Set<String> SUPPRESSED_ITEM_IDS = Set.of(
        "materials_integration:dirt_integration",
        "materials_integration:fuel_integration",
        "materials_integration:log_integration",
        "materials_integration:planks_integration",
        "materials_integration:rock_integration",
        "materials_integration:sand_integration",
        "materials_integration:stone_integration");
    /**
     * LinkedHashSet is not thread-safe, so every access below goes through synchronized on this
     * set.
     */
    private static final Set<String> LOGGED_SIGNATURES = new LinkedHashSet<>();

    private DynamicPreviewCandidatePolicy() {
    }

    public static boolean isSuppressedFromPreview(ItemStack stack) {
        // A null stack is never suppressed. Otherwise, the string form of a registry lookup for
        // the stack's item must exactly match an id in the fixed set.
        return stack != null && !stack.m_41619_() && SUPPRESSED_ITEM_IDS.contains(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
    }

    public static boolean isSuppressedItemId(String itemId) {
        // Set.of throws on a null lookup, so a null id is checked first and is never suppressed.
        return itemId != null && SUPPRESSED_ITEM_IDS.contains(itemId);
    }

    /**
     * Splits candidates into the kept ones, in their original order, and the distinct suppressed
     * ids, in first-seen order. Null candidates are left out.
     */
    public static <T> CandidateView<T> createPreviewCandidates(List<T> fullCandidates, Function<T, String> itemIdOf) {
        if (fullCandidates == null || fullCandidates.isEmpty()) {
            return new CandidateView<>(List.of(), List.of());
        }
        // Sized to the full input, so adding every candidate never triggers a resize.
        List<T> preview = new ArrayList<>(fullCandidates.size());
        LinkedHashSet<String> suppressed = new LinkedHashSet<>();
        for (T candidate : fullCandidates) {
            // A null candidate yields a null id, which is not suppressed, and it then fails the
            // null check too, so it lands in neither list. Example: [a, null, dirt, dirt] with
            // dirt suppressed gives candidates [a] and suppressed ids [dirt].
            String id = candidate == null ? null : itemIdOf.apply(candidate);
            if (isSuppressedItemId(id)) suppressed.add(id);
            else if (candidate != null) preview.add(candidate);
        }
        // List.copyOf makes both returned lists unmodifiable, so callers cannot alter the view.
        return new CandidateView<>(List.copyOf(preview), List.copyOf(suppressed));
    }

    /**
     * Logs one debug line per distinct combination of arguments, up to MAX_LOGGED_SIGNATURES in
     * total.
     */
    public static void logOnce(String surface, String token, int displaySlotIndex, int cycleGroupId, int fullCandidateCount, CandidateView<?> view, String selectedPreviewItem, int requiredCount) {
        // The signature includes the counts and the suppressed-id list text, so the same slot and
        // token log again whenever their filtering outcome changes.
        String signature = surface + "|" + token + "|" + displaySlotIndex + "|" + cycleGroupId + "|" + fullCandidateCount + "|"
            + view.candidates().size() + "|" + view.suppressedItemIds() + "|" + selectedPreviewItem + "|" + requiredCount;
        synchronized (LOGGED_SIGNATURES) {
            // The cap is checked before add, so the set never grows past MAX_LOGGED_SIGNATURES.
            // The lock is released before logging, so the logger call runs outside it.
            if (LOGGED_SIGNATURES.size() >= MAX_LOGGED_SIGNATURES || !LOGGED_SIGNATURES.add(signature)) return;
        }
        LearnByAnalogyMod.LOGGER.debug(
            "[LBA-PreviewFilter] surface={} token={} displaySlotIndex={} cycleGroupId={} fullCandidateCount={} previewCandidateCount={} suppressedCandidateCount={} suppressedRegistryIds={} selectedPreviewItem={} requiredCount={} protocol={}",
            surface, token, displaySlotIndex, cycleGroupId, fullCandidateCount, view.candidates().size(), view.suppressedItemIds().size(), view.suppressedItemIds(),
            selectedPreviewItem, requiredCount, ModNetwork.protocolVersion());
    }

    public record CandidateView<T>(List<T> candidates, List<String> suppressedItemIds) {
    }
}
