package net.minecraft.core;

public class BlockPos {
}
