// Stand-in for Forge's ForgeRegistries (net.minecraftforge.registries); written from the mod's callers.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("minecraft", "item"), new ResourceLocation("minecraft", "air"));
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(new ResourceLocation("minecraft", "menu"), null);

    static {
        // Registers minecraft:air, whichever of the two classes is loaded first.
        Object air = Items.f_41852_;
    }

    private ForgeRegistries() {
    }
}
