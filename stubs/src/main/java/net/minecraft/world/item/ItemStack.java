// Stand-in for Minecraft's ItemStack (net.minecraft.world.item); written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import java.util.Objects;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Damage is held in its own field here, so it never shows up as a tag, whereas the game stores
     * it in the stack's NBT under Damage.
     */
    private int damage;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    /** getItem: AIR when empty. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** getCount. */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount. */
    public void m_41764_(int count) {
        // This throws on the EMPTY stack, whereas the game's setCount simply changes its count.
        if (this == f_41583_) throw new UnsupportedOperationException("EMPTY stack is immutable");
        this.count = count;
    }

    /** is(Item). */
    public boolean m_150930_(Item item) { return m_41720_() == item; }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** hasTag. */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.isEmpty(); }

    /** isDamageableItem. */
    public boolean m_41763_() { return !m_41619_() && m_41720_().getMaxDamage() > 0; }

    /** getDamageValue. */
    public int m_41773_() { return damage; }

    /** getMaxDamage. */
    public int m_41776_() { return m_41720_().getMaxDamage(); }

    /** getHoverName: the item's translated name. */
    public Component m_41786_() { return Component.m_237115_(m_41720_().getDescriptionId()); }

    /** Forge's getCraftingRemainingItem. */
    public ItemStack getCraftingRemainingItem() {
        Item remainder = m_41619_() ? null : item.getCraftingRemainder();
        return remainder == null ? f_41583_ : new ItemStack(remainder);
    }

    /** isSameItemSameTags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    // Host-level damage and tag access.
    public void setDamageValue(int damage) {
        if (this == f_41583_) throw new UnsupportedOperationException("EMPTY stack is immutable");
        this.damage = Math.max(0, damage);
    }

    public CompoundTag getTag() { return tag; }
    public void setTag(CompoundTag tag) {
        if (this == f_41583_) throw new UnsupportedOperationException("EMPTY stack is immutable");
        this.tag = tag;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
