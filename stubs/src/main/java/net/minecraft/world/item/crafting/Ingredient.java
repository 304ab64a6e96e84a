// Stand-in for Minecraft's Ingredient (net.minecraft.world.item.crafting); written from the mod's callers.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;
import java.util.Collection;

public final class Ingredient {
    /** Host-level: EMPTY (an empty grid cell of a shaped recipe). */
    public static final Ingredient EMPTY = new Ingredient(null, new ItemStack[0]);

    private final ResourceLocation tag;
    private final ItemStack[] stacks;

    private Ingredient(ResourceLocation tag, ItemStack[] stacks) {
        this.tag = tag;
        this.stacks = stacks;
    }

    /** Host-level: an ingredient matching any of the stacks. */
    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.m_41619_()).map(ItemStack::m_41777_).toArray(ItemStack[]::new);
        return kept.length == 0 ? EMPTY : new Ingredient(null, kept);
    }

    /** Host-level: an ingredient matching any of the items. */
    public static Ingredient of(Item... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    /** Host-level: a tag ingredient; it holds every item of the tag. */
    public static Ingredient ofTag(ResourceLocation tag, Collection<Item> members) {
        return new Ingredient(tag, members.stream().map(ItemStack::new).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new));
    }

    /** getItems. */
    public ItemStack[] m_43908_() { return stacks.clone(); }

    /** isEmpty: no values (a tag ingredient is not empty, even for an empty tag). */
    public boolean m_43947_() { return tag == null && stacks.length == 0; }

    /** Host-level: the tag id, or null for an item ingredient. */
    public ResourceLocation tag() { return tag; }

    @Override public String toString() { return tag != null ? "#" + tag : Arrays.toString(stacks); }
}
