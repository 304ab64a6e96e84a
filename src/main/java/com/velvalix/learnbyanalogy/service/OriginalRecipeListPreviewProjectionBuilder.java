/*
 * Builds the recipe-list preview response for one colony building module. Each saved dynamic
 * recipe record for that module is matched to one of the module's recipe tokens and projected into
 * display slots with capped candidate lists. An entry is kept only if a trial packet containing it
 * still passes the transport check. One candidate budget is shared and drawn down across all
 * entries, and counts of truncated and omitted records go out with the result. project validates a
 * record, maps its groups to the stored recipe's inputs and drops fixed passthrough slots;
 * allocate then grows groups sharing a cycle id in lockstep.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewRequestPacket;
import com.velvalix.learnbyanalogy.network.OriginalRecipeListPreviewResponsePacket;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class OriginalRecipeListPreviewProjectionBuilder {
    private OriginalRecipeListPreviewProjectionBuilder() {
    }

    /**
     * Records are visited in the order the saved data lists them for the module picked by the
     * request's dimension, colony, building position, module runtime id and key. A record is
     * counted as omitted if it comes after the MAX_ENTRIES cap, fails projection, or would make
     * the packet fail the transport check. A success packet is returned even when no entry
     * survives.
     */
    public static OriginalRecipeListPreviewResponsePacket build(
            final OriginalRecipeListPreviewRequestPacket request,
            final AnalogyTeachingEntryService.ValidationResult context) {
        final IRecipeManager recipeManager = IColonyManager.getInstance().getRecipeManager();
        final List<OriginalRecipeListPreviewResponsePacket.Entry> entries = new ArrayList<>();
        // The budget is shared across entries, so early records can use it up and make later ones
        // fail in project once fewer candidates remain than they have emitted groups.
        int globalCandidateBudget = OriginalRecipeListPreviewResponsePacket.MAX_TOTAL_CANDIDATE_STACKS;
        int truncated = 0;
        int omitted = 0;
        for (DynamicRecipeRecord record : DynamicRecipeSavedData.get(context.level()).listForModule(
                request.dimensionId(),
                request.colonyId(),
                request.buildingPos(),
                request.moduleRuntimeId(),
                request.moduleKey())) {
            // After the cap the loop keeps running only to count the remaining records as omitted.
            if (entries.size() >= OriginalRecipeListPreviewResponsePacket.MAX_ENTRIES) {
                omitted++;
                continue;
            }
            final IToken<?> token = findToken(context.module().getRecipes(), record.minecoloniesRecipeToken());
            // A record whose token is not among the module's recipes is skipped without being
            // counted as omitted.
            if (token == null) {
                continue;
            }
            final IRecipeStorage storage = recipeManager.getRecipe(token);
            // project gets the level's vanilla RecipeManager so cycle groups can be resolved, and
            // gets the remaining budget as its ceiling.
            final Projection projection = project(
                    record, storage, context.level().m_7654_().m_129894_(), globalCandidateBudget);
            if (projection == null) {
                omitted++;
                continue;
            }

            // The entry is tried on a copy, with the truncated count it would produce, inside a
            // full trial packet. The real list, counters and budget change only if isTransportSafe
            // accepts it, so a rejected entry uses no budget.
            final List<OriginalRecipeListPreviewResponsePacket.Entry> trialEntries = new ArrayList<>(entries);
            trialEntries.add(projection.entry());
            final int trialTruncated = truncated + (projection.truncated() ? 1 : 0);
            final OriginalRecipeListPreviewResponsePacket trialPacket = OriginalRecipeListPreviewResponsePacket.success(
                    request, trialTruncated, omitted, trialEntries);
            if (!OriginalRecipeListPreviewResponsePacket.isTransportSafe(trialPacket)) {
                omitted++;
                continue;
            }
            // candidateCount is the sum of candidates in the entry's slots, so the budget drops by
            // exactly what was sent.
            globalCandidateBudget -= projection.candidateCount();
            truncated = trialTruncated;
            entries.add(projection.entry());
            LearnByAnalogyMod.LOGGER.debug(
                    "[LBA-SlotMapping] token={} shellInputs={} groups={} mapping={} emittedDynamicSlots={} passthroughFixedSlots={}",
                    record.minecoloniesRecipeToken(), storage.getInput().size(), projection.groupToSlot().length,
                    Arrays.toString(projection.groupToSlot()),
                    projection.entry().slots().stream()
                            .map(OriginalRecipeListPreviewResponsePacket.Slot::displaySlotIndex).toList(),
                    projection.passthroughSlots());
        }
        // The final packet is built from the same lists and counters that the last accepted trial
        // packet used.
        return OriginalRecipeListPreviewResponsePacket.success(request, truncated, omitted, entries);
    }

    /**
     * Scans the tokens in order and compares each non-null token's String.valueOf form with the
     * saved string. The first match wins, so duplicates resolve to the earliest, and null means no
     * match.
     */
    private static IToken<?> findToken(final List<IToken<?>> tokens, final String tokenString) {
        for (IToken<?> token : tokens) {
            if (token != null && String.valueOf(token).equals(tokenString)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Returns null to reject the whole record at the first failed check; otherwise it returns one
     * slot per non-passthrough group plus the data build needs.
     */
    private static Projection project(final DynamicRecipeRecord record,
                                      final IRecipeStorage storage,
                                      final RecipeManager vanillaRecipeManager,
                                      final int globalCandidateBudget) {
        if (storage == null || record.minecoloniesRecipeToken() == null || record.minecoloniesRecipeToken().isBlank()
                || !OriginalRecipeListPreviewResponsePacket.fitsWriteUtf(record.minecoloniesRecipeToken(), OriginalRecipeListPreviewResponsePacket.MAX_TOKEN_LENGTH)) {
            return null;
        }
        final List<DynamicIngredientGroup> groups = record.ingredientGroups();
        // Groups and stored inputs must be the same size, because the matcher pairs every group
        // with one input slot.
        if (groups == null || groups.isEmpty()
                || groups.size() > OriginalRecipeListPreviewResponsePacket.MAX_SLOTS_PER_ENTRY
                || storage.getInput() == null || storage.getInput().size() != groups.size()) {
            return null;
        }
        // Holds one cycle id per group. A negative id (only -1 passes validGroups) marks a group
        // that grows on its own, and groups sharing a non-negative id form one unit in allocate.
        final int[] cycleGroupIds = DynamicRecipeCycleGroups.resolve(record, groups, vanillaRecipeManager);
        if (!validGroups(groups, cycleGroupIds)) {
            return null;
        }
        // groupToSlot[g] is the index in storage.getInput() matched to group g; null means the
        // groups could not be matched.
        final int[] groupToSlot = DynamicRecipeDisplaySlotMatcher.match(groups, storage.getInput(), cycleGroupIds);
        if (groupToSlot == null) {
            return null;
        }
        final List<Integer> emittedGroups = new ArrayList<>();
        final List<Integer> passthroughSlots = new ArrayList<>();
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            // A group judged a fixed passthrough against its matched input gets no slot in the
            // packet; its input index is kept only for the debug log.
            if (DynamicRecipeDisplaySlotMatcher.isFixedPassthrough(groups.get(groupIndex),
                    storage.getInput().get(groupToSlot[groupIndex]))) {
                passthroughSlots.add(groupToSlot[groupIndex]);
            } else {
                emittedGroups.add(groupIndex);
            }
        }
        // Every emitted group needs at least one candidate, so for example 3 emitted groups with a
        // budget of 2 reject the record.
        final int minimum = emittedGroups.size();
        if (globalCandidateBudget < minimum) {
            return null;
        }
        final int[] allocations = allocate(groups, cycleGroupIds, emittedGroups, globalCandidateBudget);
        final int allocated = emittedGroups.stream().mapToInt(groupIndex -> allocations[groupIndex]).sum();
        if (allocated < minimum) {
            return null;
        }
        final List<OriginalRecipeListPreviewResponsePacket.Slot> slots = new ArrayList<>(emittedGroups.size());
        for (int groupIndex : emittedGroups) {
            final DynamicIngredientGroup group = groups.get(groupIndex);
            final List<OriginalRecipeListPreviewResponsePacket.Candidate> candidates =
                    new ArrayList<>(allocations[groupIndex]);
            // allocate never lets a group's allocation exceed its candidate count, so
            // get(candidateIndex) stays in range and takes a prefix of the stored candidate order.
            for (int candidateIndex = 0; candidateIndex < allocations[groupIndex]; candidateIndex++) {
                final DynamicIngredientCandidate candidate = group.candidates().get(candidateIndex);
                candidates.add(new OriginalRecipeListPreviewResponsePacket.Candidate(
                        candidate.itemId().toString(), candidate.count()));
            }
            // The slot's index is the matched input index, not the group's own slotIndex.
            slots.add(new OriginalRecipeListPreviewResponsePacket.Slot(groupToSlot[groupIndex],
                    group.requiredCount(), cycleGroupIds[groupIndex], candidates));
        }
        boolean truncated = false;
        for (int groupIndex : emittedGroups) {
            // True when any emitted group shows fewer candidates than it has, whether because of
            // the per-slot cap or because the budget ran short.
            truncated |= allocations[groupIndex] < groups.get(groupIndex).candidates().size();
        }
        return new Projection(new OriginalRecipeListPreviewResponsePacket.Entry(
                record.minecoloniesRecipeToken(), slots), truncated, allocated, groupToSlot, passthroughSlots);
    }

    /**
     * One bad group or candidate rejects the whole record. A group fails if it is null, has a
     * negative slot index, a required count outside 1..MAX_DISPLAY_COUNT, no candidates, or a
     * cycle id outside -1..MAX_SLOTS_PER_ENTRY-1. A candidate fails if it is null, not in the item
     * registry, has a count outside 1..MAX_DISPLAY_COUNT, or has an id too long for writeUtf.
     */
    private static boolean validGroups(final List<DynamicIngredientGroup> groups, final int[] cycleGroupIds) {
        for (int index = 0; index < groups.size(); index++) {
            final DynamicIngredientGroup group = groups.get(index);
            if (group == null || group.slotIndex() < 0 || group.requiredCount() < 1 || group.requiredCount() > OriginalRecipeListPreviewResponsePacket.MAX_DISPLAY_COUNT
                    || group.candidates() == null || group.candidates().isEmpty() || cycleGroupIds[index] < -1
                    || cycleGroupIds[index] >= OriginalRecipeListPreviewResponsePacket.MAX_SLOTS_PER_ENTRY) {
                return false;
            }
            for (DynamicIngredientCandidate candidate : group.candidates()) {
                final ResourceLocation itemId = candidate == null ? null : candidate.itemId();
                if (itemId == null || ForgeRegistries.ITEMS.getValue(itemId) == null
                        || candidate.count() < 1 || candidate.count() > OriginalRecipeListPreviewResponsePacket.MAX_DISPLAY_COUNT
                        || !OriginalRecipeListPreviewResponsePacket.fitsWriteUtf(itemId.toString(), OriginalRecipeListPreviewResponsePacket.MAX_STRING_LENGTH)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hands out candidates round-robin; groups sharing a cycle id grow together as one unit.
     */
    private static int[] allocate(final List<DynamicIngredientGroup> groups,
                                  final int[] cycleGroupIds, final List<Integer> emittedGroups,
                                  final int availableBudget) {
        // Groups that are not emitted keep 0; each emitted group starts with the one candidate
        // project already reserved.
        final int[] allocations = new int[groups.size()];
        for (int index : emittedGroups) {
            allocations[index] = 1;
        }
        // Example with a per-slot cap above 5 and a budget of 7: group 0 (4 candidates) and group
        // 2 (5 candidates) share a cycle id, and group 1 (2 candidates) is alone. The start is
        // 1,1,1 with 4 left. Pass one raises the unit {0,2} to 2,_,2 (2 left), then group 1 to 2
        // (1 left), and skips group 2 as a later member. Pass two adds nothing: the unit needs 2,
        // and group 1 is at its limit. Result: 2,2,2, with 1 left unspent.
        int remaining = availableBudget - emittedGroups.size();
        // The loop ends when the budget is spent or a full pass advances nothing, so it always
        // terminates.
        while (remaining > 0) {
            boolean advanced = false;
            for (int index : emittedGroups) {
                if (remaining <= 0) {
                    break;
                }
                // A cycle unit is advanced only from its lowest-indexed emitted member, so it grows
                // at most once per pass.
                if (cycleGroupIds[index] >= 0 && earlierMember(cycleGroupIds, emittedGroups, index)) {
                    continue;
                }
                // Members of the same cycle that are passthrough groups are filtered out, so they
                // neither limit the unit nor get allocations.
                final List<Integer> unit = unit(cycleGroupIds, index).stream()
                        .filter(emittedGroups::contains)
                        .toList();
                // The limit is the smallest capped candidate count in the unit. Members always
                // hold equal allocations, so checking allocations[index] covers them all, and
                // growth never overruns any member.
                final int limit = unit.stream()
                        .mapToInt(member -> Math.min(groups.get(member).candidates().size(), OriginalRecipeListPreviewResponsePacket.MAX_CANDIDATES_PER_SLOT))
                        .min()
                        .orElse(0);
                // A unit that needs more than the remaining budget is skipped for this pass, but a
                // smaller unit later in the pass can still use what is left.
                if (allocations[index] >= limit || remaining < unit.size()) {
                    continue;
                }
                for (int member : unit) {
                    allocations[member]++;
                }
                remaining -= unit.size();
                advanced = true;
            }
            if (!advanced) {
                break;
            }
        }
        return allocations;
    }

    /**
     * True if a lower-indexed emitted group has the same cycle id; allocate calls it only for
     * non-negative ids.
     */
    private static boolean earlierMember(final int[] cycleGroupIds, final List<Integer> emittedGroups, final int index) {
        for (int i = 0; i < index; i++) {
            if (cycleGroupIds[i] == cycleGroupIds[index] && emittedGroups.contains(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative ids give a one-member unit. Otherwise the result holds every group index with that
     * id in ascending order, emitted or not, and allocate filters it.
     */
    private static List<Integer> unit(final int[] cycleGroupIds, final int index) {
        if (cycleGroupIds[index] < 0) {
            return List.of(index);
        }
        final List<Integer> result = new ArrayList<>();
        for (int i = 0; i < cycleGroupIds.length; i++) {
            if (cycleGroupIds[i] == cycleGroupIds[index]) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * build uses entry, truncated and candidateCount to update the packet and budget; groupToSlot
     * and passthroughSlots feed only the debug log.
     */
    private record Projection(OriginalRecipeListPreviewResponsePacket.Entry entry, boolean truncated,
                              int candidateCount, int[] groupToSlot, List<Integer> passthroughSlots) {
    }
}
