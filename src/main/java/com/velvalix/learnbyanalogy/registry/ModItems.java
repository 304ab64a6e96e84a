/*
 * Registers the mod's single item, the analogy manual, through a deferred register in the
 * "learnbyanalogy" namespace.
 */
package com.velvalix.learnbyanalogy.registry;

import com.velvalix.learnbyanalogy.item.AnalogyManualItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "learnbyanalogy");

    /**
     * ANALOGY_MANUAL resolves to an item only after the deferred register has been attached by
     * register.
     */
    public static final RegistryObject<Item> ANALOGY_MANUAL = ITEMS.register("analogy_manual", () -> new AnalogyManualItem(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }

    /**
     * Attaches the deferred register to the given mod event bus so its entries are created during
     * registry events.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
