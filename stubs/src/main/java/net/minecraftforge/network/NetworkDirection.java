// Stand-in for Forge's NetworkDirection (net.minecraftforge.network); written from the mod's callers.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
