// Stand-in for Minecraft's Level (net.minecraft.world.level); written from the mod's callers.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Set<Long> unloadedChunks = new HashSet<>();
    private long gameTime;
    /** Host: registries seen by this level (the server's for a ServerLevel). */
    public RegistryAccess registryAccess;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    /** Host: sets the game time (a server tick advances it by one). */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    /** Inside the build height and in a chunk the host has not marked unloaded. */
    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= -64 && pos.m_123342_() < 320 && !unloadedChunks.contains(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** Host: marks the 16x16 chunk column loaded (the default) or unloaded. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunkKey(chunkX, chunkZ));
        else unloadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
