/*
 * Registers the analogy teaching menu type in the "learnbyanalogy" namespace through a deferred
 * register attached to the mod event bus.
 */
package com.velvalix.learnbyanalogy.registry;

import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "learnbyanalogy");

    /**
     * IForgeMenuType.create lets the client build the menu with AnalogyTeachingMenu::fromNetwork
     * from the extra buffer data the server sends when the menu opens.
     */
    public static final RegistryObject<MenuType<AnalogyTeachingMenu>> ANALOGY_TEACHING = MENUS.register(
            "analogy_teaching",
            () -> IForgeMenuType.create(AnalogyTeachingMenu::fromNetwork)
    );

    private ModMenus() {
    }

    /**
     * ANALOGY_TEACHING is usable only after this has been called with the mod event bus.
     */
    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
