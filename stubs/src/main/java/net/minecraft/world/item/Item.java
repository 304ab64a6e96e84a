// Stand-in for Minecraft's Item (net.minecraft.world.item); written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainder;

    /**
     * Only stack size, durability and crafting remainder are kept from the properties; the game's
     * Item.Properties carries more, such as rarity and food.
     */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainder = properties.craftingRemainder;
    }

    /** useOn: items do nothing by default. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    // Host-level accessors.
    public int getMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public Item getCraftingRemainder() { return craftingRemainder; }

    /** Host-level: "item.<namespace>.<path>" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered_item" : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainder;

        /** stacksTo. */
        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        /** Host-level: durability (a damageable item stacks to 1). */
        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        /** Host-level: craftRemainder (e.g. a bucket left after crafting). */
        public Properties craftRemainder(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }
    }
}
