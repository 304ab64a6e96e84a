// Stand-in for Minecraft's Items (net.minecraft.world.item); only AIR, other items are made by the host.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR, registered as minecraft:air. */
    public static final Item f_41852_ = ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "air"), new Item(new Item.Properties()));

    private Items() {
    }
}
