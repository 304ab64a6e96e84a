// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item); only a type for tab keys here.
package net.minecraft.world.item;

public class CreativeModeTab {
}
