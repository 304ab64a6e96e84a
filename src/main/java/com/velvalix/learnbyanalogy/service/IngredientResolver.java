/*
 * Matches each ingredient group of a saved dynamic recipe to one concrete item that the building
 * currently holds. captureInventorySnapshot totals the building's item handlers into a counter.
 * resolve works on a copy of that counter: it sorts the groups by slot index, removes ignored
 * candidates through MineColoniesIgnoredIngredientFilter, and then has selectCandidate pick an
 * item for each group before deducting its count. Deducting as it goes means two groups can never
 * claim the same stacks. The result lists the chosen items, the slot indexes left unfilled, and
 * ItemStorage inputs built from the item registry.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.util.InventoryUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class IngredientResolver {
    private static final String LOG_PREFIX = "[LearnByAnalogy][Resolver]";
    /**
     * Shared by every call, so a failed handler read is warned about once for the life of the
     * class, however many buildings fail; compareAndSet keeps it to one even if two calls race.
     */
    private static final AtomicBoolean HANDLER_INVENTORY_WARNING_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean MISSING_ITEM_WARNING_LOGGED = new AtomicBoolean();

    private IngredientResolver() {
    }

    /**
     * Captures a fresh snapshot for every call. Each resolve works from its own copy, so resolving
     * several records against one snapshot does not carry consumption from one record to the next.
     */
    public static ResolveResult resolve(ServerLevel level, IBuilding building, ICraftingBuildingModule module, DynamicRecipeRecord record) {
        return resolve(level, building, module, record, captureInventorySnapshot(building));
    }

    public static ResolveResult resolve(ServerLevel level, IBuilding building, ICraftingBuildingModule module, DynamicRecipeRecord record, InventorySnapshot snapshot) {
        // A null snapshot fails fast with a NullPointerException naming the parameter, before any
        // other work is done.
        Objects.requireNonNull(snapshot, "snapshot");
        // Read once so that every log call and summary string in this resolution agrees, even if
        // the level changes partway through.
        boolean diagnosticsEnabled = LearnByAnalogyMod.LOGGER.isDebugEnabled();
        if (diagnosticsEnabled) {
            log("start recipeId={} recordKey={} dimension={} buildingPos={} moduleKey={}",
                    record.originalRecipeId(), record.key(), level.m_46472_().m_135782_(), record.buildingPos(), record.moduleKey());
        }

        // Copying keeps the deductions below out of the caller's snapshot.
        AvailableItemCounter available = snapshot.copyAvailableItems();
        // Stays empty when debug is off, so the result then carries an empty inventory summary.
        String initialAvailableSummary = "";
        if (diagnosticsEnabled) {
            initialAvailableSummary = available.summary();
            log("inventory recipeId={} recordKey={} sources={} counts={}",
                    record.originalRecipeId(), record.key(), snapshot.sourceSummary(), initialAvailableSummary);
        }
        List<ResolvedIngredient> resolved = new ArrayList<>();
        List<Integer> missingGroups = new ArrayList<>();
        List<ItemStorage> concreteInputs = new ArrayList<>();

        // Lower slots get first pick when groups share candidates. For example, slots 0 and 1 each
        // need 2 oak planks and 3 are available: slot 0 takes 2, leaving 1, so slot 1 fails unless
        // another of its candidates has enough.
        List<DynamicIngredientGroup> groups = record.ingredientGroups().stream()
                .sorted(Comparator.comparingInt(DynamicIngredientGroup::slotIndex))
                .toList();
        // Groups whose every candidate is ignored are dropped here, so they neither count toward
        // success nor show up as missing.
        groups = MineColoniesIgnoredIngredientFilter.filterGroups(record.originalRecipeId(), groups);
        // With nothing left to resolve, the call reports failure rather than an empty success, and
        // it sets the reason string even when debug is off.
        if (groups.isEmpty()) {
            if (diagnosticsEnabled) {
                log("final recipeId={} recordKey={} success=false resolvedCount=0 missingGroups=[] concreteInputCount=0 reason=all dynamic ingredient groups were ignored",
                        record.originalRecipeId(), record.key());
            }
            return new ResolveResult(false, record.key(), record.originalRecipeId(), List.of(), List.of(), initialAvailableSummary, "all dynamic ingredient groups were ignored", List.of());
        }
        for (DynamicIngredientGroup group : groups) {
            if (diagnosticsEnabled) {
                log("group recipeId={} recordKey={} slotIndex={} requiredCount={} candidateCount={}",
                        record.originalRecipeId(), record.key(), group.slotIndex(), group.requiredCount(), group.candidates().size());
            }

            // Null means no candidate has at least the required count left after earlier groups
            // took their share.
            DynamicIngredientCandidate selected = selectCandidate(group, available);
            if (selected == null) {
                missingGroups.add(group.slotIndex());
                if (diagnosticsEnabled) {
                    log("missing group recipeId={} recordKey={} slotIndex={} reason=no candidate with enough local available count",
                            record.originalRecipeId(), record.key(), group.slotIndex());
                }
                // The loop continues so that every unfilled slot is collected, not just the first
                // one.
                continue;
            }

            // A zero or negative required count is treated as 1. selectCandidate applies the same
            // clamp, so its check and this deduction agree.
            int requiredCount = Math.max(1, group.requiredCount());
            // This normally succeeds because selectCandidate just checked the count; the check
            // guards the deduction itself.
            if (!available.tryConsume(selected.itemId(), requiredCount)) {
                missingGroups.add(group.slotIndex());
                if (diagnosticsEnabled) {
                    log("missing group recipeId={} recordKey={} slotIndex={} selected={} reason=local decrement failed",
                            record.originalRecipeId(), record.key(), group.slotIndex(), selected.itemId());
                }
                continue;
            }

            ResolvedIngredient ingredient = new ResolvedIngredient(
                    group.slotIndex(),
                    selected.itemId(),
                    requiredCount,
                    selected.sourceKind(),
                    group.candidates().size());
            resolved.add(ingredient);
            // Null when the id is not registered or maps to Items.f_41852_. The ingredient still
            // counts as resolved, so concreteInputs can end up shorter than resolved.
            ItemStorage input = createItemStorage(selected.itemId(), requiredCount);
            if (input != null) {
                concreteInputs.add(input);
            }
            if (diagnosticsEnabled) {
                log("selected recipeId={} recordKey={} slotIndex={} item={} requiredCount={} remainingCount={}",
                        record.originalRecipeId(), record.key(), group.slotIndex(), selected.itemId(), requiredCount, available.count(selected.itemId()));
            }
        }

        // Both conditions must hold: no slot is missing, and every group that survived filtering
        // produced an ingredient.
        boolean success = missingGroups.isEmpty() && resolved.size() == groups.size();
        // Set only when debug is on; otherwise a successful or failed result carries an empty
        // message.
        String debugMessage = "";
        if (diagnosticsEnabled) {
            debugMessage = success
                    ? "resolved " + resolved.size() + " ingredient groups"
                    : "missing groups " + missingGroups;
            log("final recipeId={} recordKey={} success={} resolvedCount={} missingGroups={} concreteInputCount={} remainingCounts={}",
                    record.originalRecipeId(), record.key(), success, resolved.size(), missingGroups, concreteInputs.size(), available.summary());
        }

        return new ResolveResult(
                success,
                record.key(),
                record.originalRecipeId(),
                resolved,
                missingGroups,
                initialAvailableSummary,
                debugMessage,
                concreteInputs);
    }

    /**
     * Of the candidates with enough stock, returns the one whose item id string sorts first. The
     * choice therefore depends on neither candidate order nor stock size: with 5
     * minecraft:spruce_planks and 2 minecraft:oak_planks against a need of 2, oak wins.
     */
    private static DynamicIngredientCandidate selectCandidate(DynamicIngredientGroup group, AvailableItemCounter available) {
        int requiredCount = Math.max(1, group.requiredCount());
        return group.candidates().stream()
                .filter(candidate -> available.count(candidate.itemId()) >= requiredCount)
                .min(Comparator.comparing(candidate -> candidate.itemId().toString()))
                .orElse(null);
    }

    /**
     * Counts every stack in every handler of the building. It passes an empty building-stack list,
     * so the snapshot's buildingStackCount is always 0.
     */
    public static InventorySnapshot captureInventorySnapshot(IBuilding building) {
        AvailableItemCounter counter = new AvailableItemCounter();
        List<ItemStack> handlerStacks = new ArrayList<>();

        try {
            for (IItemHandler handler : building.getHandlers()) {
                List<ItemStack> stacks = InventoryUtils.getItemHandlerAsList(handler);
                handlerStacks.addAll(stacks);
                stacks.forEach(counter::addStack);
            }
        } catch (RuntimeException exception) {
            if (HANDLER_INVENTORY_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn("{} inventory handler read failed buildingPos={} type={} message={}",
                        LOG_PREFIX,
                        building == null ? "null" : building.getID(),
                        exception.getClass().getName(),
                        exception.getMessage());
            }
        }

        return InventorySnapshot.of(counter, List.of(), handlerStacks);
    }

    /**
     * The count is clamped to at least 1 both for the stack and for the storage amount.
     */
    private static ItemStorage createItemStorage(ResourceLocation itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_) {
            if (MISSING_ITEM_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn("{} item storage skipped itemId={} reason=missing or air", LOG_PREFIX, itemId);
            }
            return null;
        }
        ItemStack stack = new ItemStack(item, Math.max(1, count));
        return new ItemStorage(stack, Math.max(1, count));
    }

    /**
     * Prepends the resolver prefix and logs at debug level; callers check the debug level first so
     * they skip building the arguments.
     */
    private static void log(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(LOG_PREFIX + " " + message, arguments);
    }

    public enum FailureReason {
        OUTPUT_MISMATCH,
        MISSING_CANDIDATE,
        MISSING_INGREDIENT,
        TAG_EXPANSION_FAILED,
        NBT_MATCHER_UNSUPPORTED,
        RECIPE_SOURCE_MISSING,
        TOKEN_OR_RECORD_STALE
    }
}
