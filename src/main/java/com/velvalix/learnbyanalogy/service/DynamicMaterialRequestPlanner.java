/*
 * Plans which concrete items to request for a dynamic recipe by choosing one candidate item for
 * each ingredient group. plan sorts the record's groups by slot and drops those the ignore filter
 * removes. It then tries to cover each group from the building's own inventory; groups it cannot
 * cover are checked against warehouse stock, and any still uncovered fall back to the group's
 * first listed candidate. Building and warehouse stock are held in AvailableItemCounter instances
 * that are copied before allocation and drawn down as groups claim items, so earlier slots get
 * first pick. Only warehouse and first-candidate picks become request inputs, merged per item, and
 * diagnostic selection text is built only when debug logging is on.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.crafting.ItemStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class DynamicMaterialRequestPlanner {
    private static final String LOG_PREFIX = "[LearnByAnalogy][MaterialRequest]";
    private static final String WAREHOUSE_LOG_PREFIX = "[LearnByAnalogy][WarehousePlanner]";
    /**
     * Each flag lets its warning be logged at most once while this class is loaded, because
     * compareAndSet succeeds only on the first failure and nothing resets it.
     */
    private static final AtomicBoolean HANDLER_INVENTORY_WARNING_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean WAREHOUSE_INVENTORY_WARNING_LOGGED = new AtomicBoolean();

    private DynamicMaterialRequestPlanner() {
    }

    /**
     * Success always comes with mode cross_source, and failure with fallback_original and no
     * inputs. Inputs stay empty when the building alone covers every group, because building picks
     * are never turned into ItemStorage. warehouseLookup is "not queried" on both paths that skip
     * the warehouse.
     */
    public static PlanResult plan(IBuilding building, DynamicRecipeRecord record) {
        // Checked once so that selection strings are built only when debug output would show them;
        // otherwise the summary field is an empty string.
        boolean diagnosticsEnabled = LearnByAnalogyMod.LOGGER.isDebugEnabled();
        // Sorting by slotIndex fixes the order in which groups claim stock, so a lower slot wins
        // when two groups compete for the same item.
        List<DynamicIngredientGroup> groups = record.ingredientGroups().stream()
                .sorted(Comparator.comparingInt(DynamicIngredientGroup::slotIndex))
                .toList();
        groups = MineColoniesIgnoredIngredientFilter.filterGroups(record.originalRecipeId(), groups);
        // An empty list here means nothing is left to plan, so the caller is told to use the
        // recipe's original ingredients.
        if (groups.isEmpty()) {
            if (diagnosticsEnabled) {
                log("recipeId={} output={} record=hit replacementInputs=[] candidateSelection=fallback_original "
                        + "reason=all dynamic ingredient groups were ignored", record.originalRecipeId(),
                        record.primaryOutputItemId());
            }
            return new PlanResult(false, "fallback_original", List.of(), "not queried", "[]",
                    "all dynamic ingredient groups were ignored");
        }

        AvailableItemCounter available = collectBuildingInventory(building);
        BuildingAllocation buildingAllocation = allocateBuildingInventory(groups, available, diagnosticsEnabled);
        // Success here carries an empty input list: items already held in the building are
        // deducted from remainingBuilding but never requested.
        if (buildingAllocation.unresolvedGroups().isEmpty()) {
            return new PlanResult(true, "cross_source", List.of(), "not queried",
                    diagnosticsEnabled ? selectionSummary(buildingAllocation.selections()) : "",
                    "selected each dynamic group from building inventory");
        }

        // Warehouse stock is counted only for the candidates of unresolved groups, so items listed
        // only in building-covered groups are never tallied.
        WarehouseStock warehouseStock = collectWarehouseStock(building, buildingAllocation.unresolvedGroups());
        PlanAttempt warehousePlan = allocateWarehouseAndFallback(buildingAllocation.unresolvedGroups(),
                warehouseStock, buildingAllocation.selections(), diagnosticsEnabled);
        if (warehousePlan.success()) {
            // Several groups can land on the same item; a warehouse pick of 2 and a
            // first-candidate pick of 1 for one item become a single entry of 3.
            List<ItemStorage> mergedInputs = mergeInputs(warehousePlan.inputs());
            return new PlanResult(true, "cross_source", mergedInputs, warehouseStock.apiUsed(),
                    diagnosticsEnabled ? warehousePlan.selectionSummary() : "",
                    "selected each dynamic group independently from building inventory, warehouse stock, "
                            + "or first candidate");
        }
        // The failure reason comes from the warehouse step, such as an empty candidate list or an
        // unregistered item.
        return new PlanResult(false, "fallback_original", List.of(), warehouseStock.apiUsed(), "[]",
                warehousePlan.reason());
    }

    /**
     * Walks the groups in order against a copy of the building counter. Each group gets the
     * candidate with the smallest id string whose remaining count covers its required amount, and
     * that amount is deducted. A group stays unresolved when no candidate has enough or the
     * deduction fails. For example, two groups each needing 3 of one item with 4 in stock leave
     * the second unresolved unless it has another candidate in stock.
     */
    private static BuildingAllocation allocateBuildingInventory(List<DynamicIngredientGroup> groups,
            AvailableItemCounter buildingAvailable, boolean diagnosticsEnabled) {
        List<String> selections = diagnosticsEnabled ? new ArrayList<>() : List.of();
        List<DynamicIngredientGroup> unresolvedGroups = new ArrayList<>();
        AvailableItemCounter remainingBuilding = buildingAvailable.copy();
        for (DynamicIngredientGroup group : groups) {
            int required = requiredCount(group);
            DynamicIngredientCandidate buildingCandidate = selectCandidate(group, remainingBuilding, required);
            // tryConsume runs only when a candidate was found, and its result, not the earlier
            // count check alone, decides whether the group counts as covered.
            boolean consumed = buildingCandidate != null
                    && remainingBuilding.tryConsume(buildingCandidate.itemId(), required);
            if (consumed) {
                if (diagnosticsEnabled) {
                    selections.add("slot=" + group.slotIndex() + " source=building item=" + buildingCandidate.itemId()
                            + " amount=" + required);
                }
                continue;
            }
            unresolvedGroups.add(group);
        }
        return new BuildingAllocation(unresolvedGroups, selections);
    }

    /**
     * Covers each unresolved group in order, first from the shared warehouse counter copy and
     * otherwise from the group's first listed candidate. It returns on the first group it cannot
     * turn into an ItemStorage. The resulting inputs are what gets requested, and the selections
     * list starts with the building picks so that one summary covers every slot.
     */
    private static PlanAttempt allocateWarehouseAndFallback(List<DynamicIngredientGroup> unresolvedGroups,
            WarehouseStock warehouseStock, List<String> buildingSelections, boolean diagnosticsEnabled) {
        List<ItemStorage> requestInputs = new ArrayList<>();
        List<String> selections = diagnosticsEnabled ? new ArrayList<>(buildingSelections) : List.of();
        AvailableItemCounter remainingWarehouse = warehouseStock.counter().copy();
        for (DynamicIngredientGroup group : unresolvedGroups) {
            int required = requiredCount(group);
            // When the warehouse lookup failed, no warehouse candidate is tried and every
            // unresolved group goes straight to its first candidate.
            DynamicIngredientCandidate warehouseCandidate = warehouseStock.available()
                    ? selectCandidate(group, remainingWarehouse, required)
                    : null;
            // A warehouse pick draws down remainingWarehouse, so a later group sharing that item
            // sees only what is left. With 3 counted and two groups needing 2 each, the second
            // falls through to its first candidate unless another of its candidates is in stock.
            if (warehouseCandidate != null && remainingWarehouse.tryConsume(warehouseCandidate.itemId(), required)) {
                ItemStorage storage = createItemStorage(warehouseCandidate.itemId(), required);
                // Stock has already been deducted at this point, but the whole attempt is
                // abandoned, so the local deduction has no further effect.
                if (storage == null) {
                    return new PlanAttempt(false, requestInputs, "warehouse candidate item missing from registry for "
                            + "group " + group.slotIndex(), selections);
                }
                requestInputs.add(storage);
                if (diagnosticsEnabled) {
                    selections.add("slot=" + group.slotIndex() + " source=warehouse item="
                            + warehouseCandidate.itemId() + " amount=" + required);
                }
                continue;
            }
            // Only an empty candidate list stops the plan here; the first candidate is taken
            // without any stock check.
            if (group.candidates().isEmpty()) {
                return new PlanAttempt(false, requestInputs, "no candidate in group " + group.slotIndex(),
                        selections);
            }
            // List order decides here, unlike the stock-based picks, which choose by smallest id
            // string.
            DynamicIngredientCandidate firstCandidate = group.candidates().get(0);
            ItemStorage storage = createItemStorage(firstCandidate.itemId(), required);
            if (storage == null) {
                return new PlanAttempt(false, requestInputs, "first candidate item missing from registry for "
                        + "group " + group.slotIndex(), selections);
            }
            requestInputs.add(storage);
            if (diagnosticsEnabled) {
                selections.add("slot=" + group.slotIndex() + " source=first_candidate item="
                        + firstCandidate.itemId() + " amount=" + required);
            }
        }
        return new PlanAttempt(true, requestInputs, "ok", selections);
    }

    private static PlanAttempt tryBuildingInventoryPlan(List<DynamicIngredientGroup> groups,
            AvailableItemCounter available, boolean diagnosticsEnabled) {
        return tryCounterPlan(groups, available, true, diagnosticsEnabled);
    }

    private static PlanAttempt tryCounterPlan(List<DynamicIngredientGroup> groups, AvailableItemCounter available,
            boolean allowPerGroupFallback, boolean diagnosticsEnabled) {
        PlanAttempt cohesivePlan = tryCohesiveEquivalentGroupPlan(groups, available, diagnosticsEnabled);
        if (!cohesivePlan.success() && allowPerGroupFallback) {
            return tryPerGroupPlan(groups, available, diagnosticsEnabled);
        }
        return cohesivePlan;
    }

    private static PlanAttempt tryCohesiveEquivalentGroupPlan(List<DynamicIngredientGroup> groups,
            AvailableItemCounter sourceAvailable, boolean diagnosticsEnabled) {
        List<ItemStorage> inputs = new ArrayList<>();
        List<String> selections = diagnosticsEnabled ? new ArrayList<>() : List.of();
        AvailableItemCounter available = sourceAvailable.copy();
        // Groups with the same candidate set must be filled with one shared item.
        Map<String, List<DynamicIngredientGroup>> equivalentGroups = new LinkedHashMap<>();
        for (DynamicIngredientGroup group : groups) {
            equivalentGroups.computeIfAbsent(candidateSignature(group), ignored -> new ArrayList<>()).add(group);
        }
        for (List<DynamicIngredientGroup> groupSet : equivalentGroups.values()) {
            int totalRequired = groupSet.stream().mapToInt(DynamicMaterialRequestPlanner::requiredCount).sum();
            DynamicIngredientGroup representative = groupSet.get(0);
            DynamicIngredientCandidate selected = representative.candidates().stream()
                    .filter(candidate -> available.count(candidate.itemId()) >= totalRequired)
                    .min(Comparator.comparing(candidate -> candidate.itemId().toString()))
                    .orElse(null);
            if (selected == null) {
                return new PlanAttempt(false, inputs, "no single candidate has enough stock for equivalent group "
                        + "set " + slotSummary(groupSet), selections);
            }
            if (!available.tryConsume(selected.itemId(), totalRequired)) {
                return new PlanAttempt(false, inputs, "stock decrement failed for equivalent group set "
                        + slotSummary(groupSet), selections);
            }
            ItemStorage storage = createItemStorage(selected.itemId(), totalRequired);
            if (storage == null) {
                return new PlanAttempt(false, inputs, "candidate item missing from registry for equivalent "
                        + "group set " + slotSummary(groupSet), selections);
            }
            inputs.add(storage);
            if (diagnosticsEnabled) {
                selections.add("slots=" + slotSummary(groupSet) + " item=" + selected.itemId()
                        + " amount=" + totalRequired);
            }
        }
        return new PlanAttempt(!inputs.isEmpty() || groups.isEmpty(), inputs, "ok", selections);
    }

    private static PlanAttempt tryPerGroupPlan(List<DynamicIngredientGroup> groups, AvailableItemCounter sourceAvailable,
            boolean diagnosticsEnabled) {
        List<ItemStorage> inputs = new ArrayList<>();
        List<String> selections = diagnosticsEnabled ? new ArrayList<>() : List.of();
        AvailableItemCounter available = sourceAvailable.copy();
        for (DynamicIngredientGroup group : groups) {
            DynamicIngredientCandidate selected = group.candidates().stream()
                    .filter(candidate -> available.count(candidate.itemId()) >= requiredCount(group))
                    .min(Comparator.comparing(candidate -> candidate.itemId().toString()))
                    .orElse(null);
            if (selected == null) {
                return new PlanAttempt(false, inputs, "no available candidate for group " + group.slotIndex(),
                        selections);
            }
            if (!available.tryConsume(selected.itemId(), requiredCount(group))) {
                return new PlanAttempt(false, inputs, "availability decrement failed for group " + group.slotIndex(),
                        selections);
            }
            ItemStorage storage = createItemStorage(selected.itemId(), requiredCount(group));
            if (storage == null) {
                return new PlanAttempt(false, inputs, "candidate item missing from registry for group "
                        + group.slotIndex(), selections);
            }
            inputs.add(storage);
            if (diagnosticsEnabled) {
                selections.add("slot=" + group.slotIndex() + " item=" + selected.itemId()
                        + " amount=" + requiredCount(group));
            }
        }
        return new PlanAttempt(!inputs.isEmpty() || groups.isEmpty(), inputs, "ok", selections);
    }

    private static PlanAttempt tryFirstCandidatePlan(List<DynamicIngredientGroup> groups, boolean diagnosticsEnabled) {
        List<ItemStorage> inputs = new ArrayList<>();
        List<String> selections = diagnosticsEnabled ? new ArrayList<>() : List.of();
        for (DynamicIngredientGroup group : groups) {
            if (group.candidates().isEmpty()) {
                return new PlanAttempt(false, inputs, "no candidate in group " + group.slotIndex(), selections);
            }
            DynamicIngredientCandidate selected = group.candidates().get(0);
            ItemStorage storage = createItemStorage(selected.itemId(), requiredCount(group));
            if (storage == null) {
                return new PlanAttempt(false, inputs, "first candidate item missing from registry for group "
                        + group.slotIndex(), selections);
            }
            inputs.add(storage);
            if (diagnosticsEnabled) {
                selections.add("slot=" + group.slotIndex() + " item=" + selected.itemId()
                        + " amount=" + requiredCount(group));
            }
        }
        return new PlanAttempt(!inputs.isEmpty() || groups.isEmpty(), inputs, "ok", selections);
    }

    /**
     * Among candidates whose current count is at least required, picks the one with the smallest
     * itemId string. With required 2, minecraft:oak_planks counted 3 and minecraft:birch_planks
     * counted 5, birch wins because it sorts first. Returns null when none qualifies, including
     * for an empty candidate list.
     */
    private static DynamicIngredientCandidate selectCandidate(DynamicIngredientGroup group,
            AvailableItemCounter available, int required) {
        return group.candidates().stream()
                .filter(candidate -> available.count(candidate.itemId()) >= required)
                .min(Comparator.comparing(candidate -> candidate.itemId().toString()))
                .orElse(null);
    }

    /**
     * Totals every slot of every item handler the building exposes into a fresh counter via
     * addStack. Any runtime failure, including a null building, stops the scan and returns
     * whatever was counted before it, so a partly read inventory is used as the building's stock.
     */
    private static AvailableItemCounter collectBuildingInventory(IBuilding building) {
        AvailableItemCounter counter = new AvailableItemCounter();
        try {
            for (IItemHandler handler : building.getHandlers()) {
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    ItemStack stack = handler.getStackInSlot(slot);
                    counter.addStack(stack);
                }
            }
        } catch (RuntimeException exception) {
            if (HANDLER_INVENTORY_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn(LOG_PREFIX + " handler inventory read failed buildingPos={} type={} "
                        + "message={}", building == null ? "null" : building.getID(),
                        exception.getClass().getName(), exception.getMessage());
            }
        }
        return counter;
    }

    /**
     * Scans the colony's warehouses handler by handler, tallying only items that are candidates in
     * the unresolved groups, and stops once every demanded item has reached its meaningful count.
     * On a runtime failure it returns available=false with the partial counter and an
     * "unavailable:" reason, which makes the warehouse step skip stock entirely.
     */
    private static WarehouseStock collectWarehouseStock(IBuilding building,
            List<DynamicIngredientGroup> unresolvedGroups) {
        AvailableItemCounter counter = new AvailableItemCounter();
        Map<Item, CandidateDemand> demandsByItem = collectCandidateDemands(unresolvedGroups);
        try {
            List<IWareHouse> warehouses = building.getColony().getServerBuildingManager().getWareHouses();
            for (IWareHouse warehouse : warehouses) {
                // The three identical checks let the scan stop between warehouses, between
                // handlers and after any single stack, so a large colony is read only until demand
                // is met.
                if (allCandidateDemandsReached(demandsByItem, counter)) {
                    break;
                }
                for (IItemHandler handler : warehouse.getHandlers()) {
                    if (allCandidateDemandsReached(demandsByItem, counter)) {
                        break;
                    }
                    for (int slot = 0; slot < handler.getSlots(); slot++) {
                        ItemStack stack = handler.getStackInSlot(slot);
                        // Stacks whose item is not a demanded candidate are skipped before
                        // anything is counted.
                        CandidateDemand demand = demandsByItem.get(stack.m_41720_());
                        if (demand == null || stack.m_41619_()) {
                            continue;
                        }
                        // addCapped receives the demand's maximumMeaningfulCount as its limit, the
                        // same value the stop check compares against.
                        counter.addCapped(demand.itemId(), stack.m_41613_(), demand.maximumMeaningfulCount());
                        if (allCandidateDemandsReached(demandsByItem, counter)) {
                            break;
                        }
                    }
                }
            }
            // This string ends up in PlanResult.warehouseLookup, so the result records which
            // lookup path produced the stock.
            String apiUsed = "IColony#getServerBuildingManager#getWareHouses#getHandlers";
            return new WarehouseStock(true, apiUsed, counter);
        } catch (RuntimeException exception) {
            String reason = exception.getClass().getName() + ": " + exception.getMessage();
            if (WAREHOUSE_INVENTORY_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn(WAREHOUSE_LOG_PREFIX + " lookup "
                        + "api=IColony#getServerBuildingManager#getWareHouses#getHandlers unavailable "
                        + "reason={}", reason);
            }
            // available=false makes allocateWarehouseAndFallback ignore this counter, even though
            // it may hold counts gathered before the exception.
            return new WarehouseStock(false, "unavailable: " + reason, counter);
        }
    }

    /**
     * Builds, for each registered candidate item, the total amount all unresolved groups together
     * could ask of it. Each group adds its required count once per distinct candidate id. For
     * example, slot 0 needing 1 of A or B and slot 2 needing 2 of A give A a cap of 3 and B a cap
     * of 1. Ids the registry does not resolve, or that resolve to Items.f_41852_, are left out, so
     * no warehouse stack is counted for them.
     */
    private static Map<Item, CandidateDemand> collectCandidateDemands(
            List<DynamicIngredientGroup> unresolvedGroups) {
        Map<Item, CandidateDemand> demandsByItem = new LinkedHashMap<>();
        for (DynamicIngredientGroup group : unresolvedGroups) {
            int required = requiredCount(group);
            Set<ResourceLocation> groupCandidates = new HashSet<>();
            for (DynamicIngredientCandidate candidate : group.candidates()) {
                // Skipping an id repeated within one group keeps that group from adding its
                // requirement twice to the same item.
                if (!groupCandidates.add(candidate.itemId())) {
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(candidate.itemId());
                if (item == null || item == Items.f_41852_) {
                    continue;
                }
                CandidateDemand previous = demandsByItem.get(item);
                // Summing saturates at Integer.MAX_VALUE, so many large groups cannot wrap the cap
                // to a negative number.
                int cap = previous == null
                        ? required
                        : saturatingAdd(previous.maximumMeaningfulCount(), required);
                demandsByItem.put(item, new CandidateDemand(candidate.itemId(), item, cap));
            }
        }
        return demandsByItem;
    }

    /**
     * True only when every demanded item has a counted amount at least equal to its cap. An empty
     * map yields false, so when no candidate is registered the scan never stops early and counts
     * nothing.
     */
    private static boolean allCandidateDemandsReached(Map<Item, CandidateDemand> demandsByItem,
            AvailableItemCounter counter) {
        if (demandsByItem.isEmpty()) {
            return false;
        }
        for (CandidateDemand demand : demandsByItem.values()) {
            if (!counter.countAtLeast(demand.itemId(), demand.maximumMeaningfulCount())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds two ints but returns Integer.MAX_VALUE instead of overflowing. 2 and 3 give 5, while
     * Integer.MAX_VALUE - 1 and 5 give Integer.MAX_VALUE because left exceeds Integer.MAX_VALUE -
     * 5. Its only caller passes a right operand of at least 1, taken from requiredCount.
     */
    private static int saturatingAdd(int left, int right) {
        if (left >= Integer.MAX_VALUE || right >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return left > Integer.MAX_VALUE - right ? Integer.MAX_VALUE : left + right;
    }

    /**
     * Joins selection lines as "[a, b]"; an empty list gives "[]".
     */
    private static String selectionSummary(List<String> selections) {
        return selections.stream().collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Sums amounts per registry id in first-seen order and rebuilds one ItemStorage per id through
     * createItemStorage. Inputs whose stack item has no registry key, and ids that no longer map
     * to a usable item, are dropped rather than failing the plan.
     */
    private static List<ItemStorage> mergeInputs(List<ItemStorage> inputs) {
        Map<ResourceLocation, Integer> merged = new LinkedHashMap<>();
        for (ItemStorage input : inputs) {
            ResourceLocation itemId = itemId(input.getItemStack());
            if (itemId == null) {
                continue;
            }
            merged.merge(itemId, input.getAmount(), Integer::sum);
        }
        List<ItemStorage> mergedInputs = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Integer> entry : merged.entrySet()) {
            ItemStorage storage = createItemStorage(entry.getKey(), entry.getValue());
            if (storage != null) {
                mergedInputs.add(storage);
            }
        }
        return mergedInputs;
    }

    private static String candidateSignature(DynamicIngredientGroup group) {
        return group.candidates().stream()
                .map(candidate -> candidate.itemId().toString())
                .sorted()
                .collect(Collectors.joining("|"));
    }

    private static String slotSummary(List<DynamicIngredientGroup> groups) {
        return groups.stream()
                .map(group -> String.valueOf(group.slotIndex()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Returns null for an id the registry does not resolve or that resolves to Items.f_41852_.
     * Allocation callers treat null as a planning failure, while mergeInputs just drops it. Counts
     * below 1 are raised to 1 for both the stack size and the stored amount, so a count of 0
     * yields one item.
     */
    private static ItemStorage createItemStorage(ResourceLocation itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || item == Items.f_41852_) {
            return null;
        }
        return new ItemStorage(new ItemStack(item, Math.max(1, count)), Math.max(1, count));
    }

    /**
     * Every group asks for at least one item: a stored requiredCount of 0 or below counts as 1 in
     * allocation, in demand caps and in request amounts alike.
     */
    private static int requiredCount(DynamicIngredientGroup group) {
        return Math.max(1, group.requiredCount());
    }

    /**
     * Can return null for an item with no registry key, which mergeInputs checks for.
     */
    private static ResourceLocation itemId(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /**
     * Debug lines share LOG_PREFIX with the building inventory warning, so both can be filtered
     * together.
     */
    private static void log(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(LOG_PREFIX + " " + message, arguments);
    }

    /**
     * success and selectionMode always move together, true with cross_source and false with
     * fallback_original. inputs are the merged request items, and warehouseLookup names the lookup
     * path or why it was not used. selectionSummary is "" when debug is off and "[]" on failure.
     */
    public record PlanResult(boolean success, String selectionMode, List<ItemStorage> inputs,
                             String warehouseLookup, String selectionSummary, String message) {
    }

    /**
     * When available is false the counter is not used for allocation, and apiUsed carries the
     * failure reason.
     */
    private record WarehouseStock(boolean available, String apiUsed, AvailableItemCounter counter) {
    }

    /**
     * selections is an immutable List.of() when diagnostics are off, so only code guarded by the
     * diagnostics flag may add to it.
     */
    private record BuildingAllocation(List<DynamicIngredientGroup> unresolvedGroups, List<String> selections) {
    }

    /**
     * maximumMeaningfulCount is the largest total amount of this item the unresolved groups could
     * use, and the warehouse scan never needs to count beyond it.
     */
    private record CandidateDemand(ResourceLocation itemId, Item item, int maximumMeaningfulCount) {
    }

    /**
     * inputs hold whatever was built before a failure, but plan reads them only when success is
     * true.
     */
    private record PlanAttempt(boolean success, List<ItemStorage> inputs, String reason,
                               List<String> selections) {
        private String selectionSummary() {
            return DynamicMaterialRequestPlanner.selectionSummary(this.selections);
        }
    }
}
