package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
