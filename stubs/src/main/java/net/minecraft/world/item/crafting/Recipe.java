package net.minecraft.world.item.crafting;

public interface Recipe<C> {
}
