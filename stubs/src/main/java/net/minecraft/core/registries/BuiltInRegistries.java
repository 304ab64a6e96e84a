// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries); written from the mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class BuiltInRegistries {
    /** ITEM: the same registry object as ForgeRegistries.ITEMS. */
    public static final Registry<Item> f_257033_ = (ForgeRegistry<Item>) ForgeRegistries.ITEMS;

    private BuiltInRegistries() {
    }
}
