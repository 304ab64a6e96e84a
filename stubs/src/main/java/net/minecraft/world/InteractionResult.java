// Stand-in for Minecraft's InteractionResult (net.minecraft.world); written from the mod's callers.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
