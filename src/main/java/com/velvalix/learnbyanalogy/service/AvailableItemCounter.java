/*
 * Keeps a mutable tally of item counts by registry id, filled from item stacks or capped additions
 * and drawn down by tryConsume. Every stored count is positive, because additions only add
 * positive amounts and tryConsume removes an entry that reaches zero. copy returns an independent
 * counter that can be drawn down without changing the original, and summary renders a short sorted
 * text of the contents.
 */
package com.velvalix.learnbyanalogy.service;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Mutable planning inventory of item counts keyed by item id. */
public final class AvailableItemCounter {
    private static final int SUMMARY_LIMIT = 8;
    private final Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();

    public void addStack(ItemStack stack) {
        // Null and empty stacks, and stacks of the excluded item, add nothing. Stacks with the
        // same registry id are summed, so other stack data is not distinguished.
        if (stack == null || stack.m_41619_() || stack.m_150930_(Items.f_41852_)) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return;
        counts.merge(itemId, stack.m_41613_(), Integer::sum);
    }

    /** Adds an amount without letting the stored count exceed the cap. */
    public void addCapped(ResourceLocation itemId, int amount, int cap) {
        // Example: with current 5, amount 10 and cap 8, the counter stores 8. A count already at
        // or above the cap, such as one built by addStack, is left unchanged rather than lowered.
        if (itemId == null || amount <= 0 || cap <= 0) return;
        int current = count(itemId);
        if (current >= cap) return;
        int remaining = cap - current;
        counts.put(itemId, current + Math.min(amount, remaining));
    }

    public int count(ResourceLocation itemId) {
        return counts.getOrDefault(itemId, 0);
    }

    /** Checks whether at least the required amount (minimum one) is available. */
    public boolean countAtLeast(ResourceLocation itemId, int required) {
        // A required amount of zero or less counts as one, so an absent item never passes.
        return count(itemId) >= Math.max(1, required);
    }

    public boolean tryConsume(ResourceLocation itemId, int amount) {
        // Uses the same minimum of one as countAtLeast. Removing entries that reach zero keeps
        // snapshot and summary free of zero counts.
        int required = Math.max(1, amount);
        int available = count(itemId);
        if (available < required) return false;
        int remaining = available - required;
        if (remaining == 0) counts.remove(itemId);
        else counts.put(itemId, remaining);
        return true;
    }

    public Map<ResourceLocation, Integer> snapshot() {
        // Returns an unmodifiable copy that does not keep the insertion order.
        return Map.copyOf(counts);
    }

    public AvailableItemCounter copy() {
        AvailableItemCounter copy = new AvailableItemCounter();
        // The keys are shared and the Integer values are immutable, so later changes to either
        // counter do not affect the other.
        counts.forEach(copy.counts::put);
        return copy;
    }

    public String summary() {
        // Entries are sorted by their id text, and at most eight are shown. Example: with ten
        // entries, eight appear and the text ends with ", ...]".
        return counts.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .limit(SUMMARY_LIMIT)
                .map(entry -> entry.getKey() + "x" + entry.getValue())
                .collect(Collectors.joining(", ", "[", counts.size() > SUMMARY_LIMIT ? ", ...]" : "]"));
    }
}
