/*
 * Handles a client request for the ingredient detail of one learned recipe in an open
 * AnalogyTeachingMenu, identified by container id and selector token. handle makes cheap menu
 * checks on the queued task and passes requests that pass to LearnedRecipeDetailRequestScheduler.
 * executeScheduled rebuilds the request from its arguments, repeats those checks, revalidates the
 * menu context and looks the record up in DynamicRecipeSavedData. toResponse then builds a
 * response whose candidate preview is bounded by allocatePreviewCandidates. Failures get an error
 * response unless the run is delayed.
 */
package com.velvalix.learnbyanalogy.network;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.registry.ModNetwork;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.velvalix.learnbyanalogy.service.AnalogyTeachingEntryService;
import com.velvalix.learnbyanalogy.service.DynamicRecipeCycleGroups;
import com.velvalix.learnbyanalogy.service.LearnedRecipeDetailRequestScheduler;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * containerId must equal the open menu's f_38840_, and selectorToken names the recipe; both encode
 * and decode bound the token by LearnedRecipeDetailResponsePacket.MAX_SELECTOR_LENGTH.
 */
public record LearnedRecipeDetailRequestPacket(int containerId, String selectorToken) {
    private static final String LOG_PREFIX = "[LearnByAnalogy][DetailSync]";

    public static void encode(LearnedRecipeDetailRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.containerId);
        buffer.m_130072_(packet.selectorToken, LearnedRecipeDetailResponsePacket.MAX_SELECTOR_LENGTH);
    }

    public static LearnedRecipeDetailRequestPacket decode(FriendlyByteBuf buffer) {
        return new LearnedRecipeDetailRequestPacket(buffer.readInt(), buffer.m_130136_(LearnedRecipeDetailResponsePacket.MAX_SELECTOR_LENGTH));
    }

    public static void handle(LearnedRecipeDetailRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }
            // A null or blank token is rejected with inactive_selector before any menu check.
            if (packet.selectorToken == null || packet.selectorToken.isBlank()) {
                reject(sender, packet, "inactive_selector");
                return;
            }
            AbstractContainerMenu currentMenu = sender.f_36096_;
            // The sender's f_36096_ must be an AnalogyTeachingMenu, and its f_38840_ must equal
            // the requested containerId; otherwise the request is rejected with menu_mismatch or
            // container_mismatch.
            if (!(currentMenu instanceof AnalogyTeachingMenu)) {
                reject(sender, packet, "menu_mismatch");
                return;
            }
            if (currentMenu.f_38840_ != packet.containerId) {
                reject(sender, packet, "container_mismatch");
                return;
            }

            // Requests that pass are handed to the scheduler with their sender; no response is
            // sent from this handler.
            LearnedRecipeDetailRequestScheduler.submit(sender, packet);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns true only when a success response was sent. The delayed flag suppresses error
     * responses but not the checks, so a delayed run that fails just returns false.
     */
    public static boolean executeScheduled(MinecraftServer expectedServer, ServerPlayer sender, int expectedContainerId,
            String expectedSelectorToken, boolean delayed) {
        LearnedRecipeDetailRequestPacket packet = new LearnedRecipeDetailRequestPacket(expectedContainerId, expectedSelectorToken);
        // Returns false without any response, even when not delayed, if the sender's m_20194_ is
        // not expectedServer or the m_6846_ lookup by its m_20148_ does not return this same
        // player object.
        if (sender.m_20194_() != expectedServer || expectedServer.m_6846_().m_11259_(sender.m_20148_()) != sender) {
            return false;
        }
        if (packet.selectorToken == null || packet.selectorToken.isBlank()) {
            rejectIfImmediate(sender, packet, delayed, "inactive_selector");
            return false;
        }
        AbstractContainerMenu currentMenu = sender.f_36096_;
        // The pattern binds menu, whose dimension, colony, building, module and key drive the
        // record lookup below.
        if (!(currentMenu instanceof AnalogyTeachingMenu menu)) {
            rejectIfImmediate(sender, packet, delayed, "menu_mismatch");
            return false;
        }
        if (currentMenu.f_38840_ != packet.containerId) {
            rejectIfImmediate(sender, packet, delayed, "container_mismatch");
            return false;
        }

        // Revalidation supplies the level and crafting module used below; on failure its reason,
        // for example context_unloaded, is passed on as the rejection reason.
        AnalogyTeachingEntryService.ValidationResult validation = AnalogyTeachingEntryService.validateOpenMenuContext(
                sender, packet.containerId);
        if (!validation.valid()) {
            rejectIfImmediate(sender, packet, delayed, validation.reason());
            return false;
        }
        ServerLevel level = validation.level();
        ICraftingBuildingModule module = validation.module();
        // Collects the module's current recipes as strings, skipping nulls, so a record is shown
        // only while its token is still among them.
        Set<String> activeTokens = module.getRecipes().stream()
                .filter(java.util.Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toUnmodifiableSet());
        DynamicRecipeSavedData.ExactLookupResult lookup = DynamicRecipeSavedData.get(level).findExact(
                menu.getDimensionId(), menu.getColonyId(), menu.getBuildingPos(), menu.getModuleRuntimeId(),
                menu.getModuleKey(), packet.selectorToken);
        // An AMBIGUOUS lookup gets its own reason, record_not_unique; every other status except
        // EXACT is reported as inactive_selector.
        if (lookup.status() == DynamicRecipeSavedData.ExactLookupStatus.AMBIGUOUS) {
            rejectIfImmediate(sender, packet, delayed, "record_not_unique");
            return false;
        }
        if (lookup.status() != DynamicRecipeSavedData.ExactLookupStatus.EXACT) {
            rejectIfImmediate(sender, packet, delayed, "inactive_selector");
            return false;
        }
        DynamicRecipeRecord record = lookup.record();
        // Even an EXACT match is compared field by field with the menu and the token, and checked
        // against activeTokens. A record whose recipe is no longer in the module is therefore
        // reported as inactive_selector.
        if (!record.dimensionId().equals(menu.getDimensionId()) || record.colonyId() != menu.getColonyId()
                || !record.buildingPos().equals(menu.getBuildingPos())
                || record.moduleRuntimeId() != menu.getModuleRuntimeId()
                || !record.moduleKey().equals(menu.getModuleKey())
                || !record.minecoloniesRecipeToken().equals(packet.selectorToken)
                || !activeTokens.contains(record.minecoloniesRecipeToken())) {
            rejectIfImmediate(sender, packet, delayed, "inactive_selector");
            return false;
        }

        LearnedRecipeDetailResponsePacket response = toResponse(packet.containerId, record,
                sender.f_8924_.m_129894_());
        // toResponse can fail on malformed stored data; its message then becomes the rejection
        // reason.
        if (!response.success()) {
            rejectIfImmediate(sender, packet, delayed, response.message());
            return false;
        }
        LearnedRecipeDetailResponsePacket.Detail detail = response.detail();
        // Counts the groups whose preview was cut, for the success log only.
        int truncatedGroups = (int) detail.groups().stream().filter(LearnedRecipeDetailResponsePacket.Group::truncated).count();
        LearnByAnalogyMod.LOGGER.info(
                "{} result=success player={} tokenShort={} truncated={} groups={} candidateTotal={} candidatePreview={} truncatedGroups={}",
                LOG_PREFIX, sender.m_36316_().getName(), DynamicRecipeSavedData.shortToken(packet.selectorToken),
                detail.truncated(), detail.groups().size(), detail.originalCandidateTotal(),
                detail.previewCandidateTotal(), truncatedGroups);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), response);
        return true;
    }

    /**
     * Checks every stored group and candidate before building anything, so one bad entry yields an
     * invalid_or_corrupt_detail error instead of a partial detail.
     */
    private static LearnedRecipeDetailResponsePacket toResponse(int containerId, DynamicRecipeRecord record,
            RecipeManager recipeManager) {
        List<DynamicIngredientGroup> recordGroups = record.ingredientGroups();
        // A record with no groups, or with more than MAX_GROUPS, counts as corrupt.
        if (recordGroups == null || recordGroups.isEmpty() || recordGroups.size() > LearnedRecipeDetailResponsePacket.MAX_GROUPS) {
            return LearnedRecipeDetailResponsePacket.error(containerId, record.minecoloniesRecipeToken(),
                    "invalid_or_corrupt_detail");
        }
        int originalCandidateTotal = 0;
        List<PreviewSourceGroup> sourceGroups = new ArrayList<>(recordGroups.size());
        for (DynamicIngredientGroup group : recordGroups) {
            // requiredCount and each candidate count must lie in 1 to 64, a group must have at
            // least one candidate, and each item id string must fit MAX_STRING_LENGTH.
            if (group == null || group.requiredCount() < 1 || group.requiredCount() > 64
                    || group.candidates() == null || group.candidates().isEmpty()) {
                return LearnedRecipeDetailResponsePacket.error(containerId, record.minecoloniesRecipeToken(),
                        "invalid_or_corrupt_detail");
            }
            for (DynamicIngredientCandidate candidate : group.candidates()) {
                if (candidate == null || candidate.itemId() == null || candidate.count() < 1 || candidate.count() > 64
                        || candidate.itemId().toString().length() > LearnedRecipeDetailResponsePacket.MAX_STRING_LENGTH) {
                    return LearnedRecipeDetailResponsePacket.error(containerId, record.minecoloniesRecipeToken(),
                            "invalid_or_corrupt_detail");
                }
            }
            // Rejects the record if adding this group's candidate count would pass
            // Integer.MAX_VALUE, so the total never wraps negative.
            if (originalCandidateTotal > Integer.MAX_VALUE - group.candidates().size()) {
                return LearnedRecipeDetailResponsePacket.error(containerId, record.minecoloniesRecipeToken(),
                        "invalid_or_corrupt_detail");
            }
            originalCandidateTotal += group.candidates().size();
            sourceGroups.add(new PreviewSourceGroup(group));
        }
        // The returned ids line up by index with sourceGroups; allocatePreviewCandidates treats a
        // negative id as a group outside any cycle group.
        int[] cycleGroupIds = DynamicRecipeCycleGroups.resolve(record,
                sourceGroups.stream().map(PreviewSourceGroup::group).toList(), recipeManager);

        int[] allocations = allocatePreviewCandidates(sourceGroups, cycleGroupIds);
        int previewCandidateTotal = 0;
        boolean truncated = false;
        List<LearnedRecipeDetailResponsePacket.Group> groups = new ArrayList<>(sourceGroups.size());
        for (int index = 0; index < sourceGroups.size(); index++) {
            DynamicIngredientGroup group = sourceGroups.get(index).group();
            int previewCount = allocations[index];
            // Preview candidates are taken from the front of the stored list, and a group is
            // marked truncated when its preview is shorter than that list.
            boolean groupTruncated = previewCount < group.candidates().size();
            truncated |= groupTruncated;
            previewCandidateTotal += previewCount;
            List<LearnedRecipeDetailResponsePacket.Candidate> candidates = new ArrayList<>(previewCount);
            for (int candidateIndex = 0; candidateIndex < previewCount; candidateIndex++) {
                DynamicIngredientCandidate candidate = group.candidates().get(candidateIndex);
                candidates.add(new LearnedRecipeDetailResponsePacket.Candidate(candidate.itemId().toString(), candidate.count()));
            }
            // The full candidate count is sent alongside the preview list and the group's cycle
            // id.
            groups.add(new LearnedRecipeDetailResponsePacket.Group(group.slotIndex(), group.requiredCount(),
                    group.candidates().size(), groupTruncated, cycleGroupIds[index], candidates));
        }
        return new LearnedRecipeDetailResponsePacket(containerId, record.minecoloniesRecipeToken(), true, "ok",
                new LearnedRecipeDetailResponsePacket.Detail(record.primaryOutputItemId().toString(),
                        record.primaryOutputDisplayName(), record.primaryOutputCount(),
                        record.originalRecipeId().toString(), record.gridSize(), truncated,
                        originalCandidateTotal, previewCandidateTotal, groups));
    }

    /**
     * Holds one validated group; allocation reads candidate counts through it, in the record's
     * group order.
     */
    private record PreviewSourceGroup(DynamicIngredientGroup group) {
    }

    // Distributes a shared preview budget round-robin; groups in the same cycle group grow together.
    private static int[] allocatePreviewCandidates(List<PreviewSourceGroup> groups, int[] cycleGroupIds) {
        // Every group starts with one preview candidate, which is why the budget is
        // MAX_CANDIDATES_TOTAL minus the group count. If that is zero or negative, nothing more is
        // added, but each group still keeps its one candidate.
        int[] result = new int[groups.size()];
        int remainingBudget = LearnedRecipeDetailResponsePacket.MAX_CANDIDATES_TOTAL - groups.size();
        for (int index = 0; index < result.length; index++) {
            result[index] = 1;
        }
        // Each pass adds one candidate to each unit that can take one; passes stop when the budget
        // is spent or a pass adds nothing.
        while (remainingBudget > 0) {
            boolean allocated = false;
            for (int index = 0; index < groups.size() && remainingBudget > 0; index++) {
                // Only the first index of a cycle group acts for its whole unit, so no member
                // grows twice in one pass.
                if (cycleGroupIds[index] >= 0 && hasEarlierCycleMember(cycleGroupIds, index)) {
                    continue;
                }
                List<Integer> unit = cycleUnit(cycleGroupIds, index);
                // A unit's limit is the smallest member candidate count, each count capped at
                // MAX_CANDIDATES_PER_GROUP, so linked groups grow to the same length.
                int groupLimit = unit.stream()
                        .mapToInt(memberIndex -> Math.min(groups.get(memberIndex).group().candidates().size(), LearnedRecipeDetailResponsePacket.MAX_CANDIDATES_PER_GROUP))
                        .min()
                        .orElse(0);
                // Skips a unit that has reached its limit, or whose members cannot all be paid for
                // at once. Example with a budget of 10 and MAX_CANDIDATES_PER_GROUP of at least 4:
                // three ungrouped groups of sizes 2, 5 and 5 leave 7 to spend. Pass one gives
                // 2,2,2 and leaves 4. Pass two skips the first group, giving 2,3,3 and leaving 2.
                // Pass three gives 2,4,4 and leaves 0.
                if (result[index] >= groupLimit || remainingBudget < unit.size()) {
                    continue;
                }
                // Members of a unit always hold equal counts, because they start at 1 and are
                // raised together, so checking the first member stands for all.
                for (int unitMember : unit) {
                    result[unitMember]++;
                }
                remainingBudget -= unit.size();
                allocated = true;
            }
            if (!allocated) {
                break;
            }
        }
        return result;
    }

    /**
     * True when an earlier index shares this cycle id; it is only consulted for non-negative ids.
     */
    private static boolean hasEarlierCycleMember(int[] cycleGroupIds, int index) {
        for (int previous = 0; previous < index; previous++) {
            if (cycleGroupIds[previous] == cycleGroupIds[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A negative id forms a one-member unit; otherwise the unit is every index with the same id,
     * in index order.
     */
    private static List<Integer> cycleUnit(int[] cycleGroupIds, int index) {
        if (cycleGroupIds[index] < 0) {
            return List.of(index);
        }
        List<Integer> result = new ArrayList<>();
        for (int candidate = 0; candidate < cycleGroupIds.length; candidate++) {
            if (cycleGroupIds[candidate] == cycleGroupIds[index]) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static void rejectIfImmediate(ServerPlayer sender, LearnedRecipeDetailRequestPacket packet, boolean delayed,
            String reason) {
        // Delayed runs fail silently, with no log line and no error response.
        if (!delayed) {
            reject(sender, packet, reason);
        }
    }

    private static void reject(ServerPlayer sender, LearnedRecipeDetailRequestPacket packet, String reason) {
        // context_unloaded is logged only at debug level; other reasons log a warning with the
        // player name and shortened token. An error response is sent in both cases.
        if ("context_unloaded".equals(reason)) {
            LearnByAnalogyMod.LOGGER.debug("{} result=ignored reason=context_unloaded", LOG_PREFIX);
        } else {
            LearnByAnalogyMod.LOGGER.warn("{} result=ignored player={} reason={} tokenShort={}", LOG_PREFIX,
                    sender.m_36316_().getName(), reason, DynamicRecipeSavedData.shortToken(packet.selectorToken));
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                LearnedRecipeDetailResponsePacket.error(packet.containerId, packet.selectorToken, reason));
    }
}
