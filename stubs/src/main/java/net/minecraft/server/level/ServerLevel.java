// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level); written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** Saved data lives in worldDir/data for the overworld and worldDir/dimensions/ns/path/data otherwise. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        String id = dimension.m_135782_().toString();
        // Nether and End data also land under dimensions/ here, whereas the game keeps them in
        // DIM-1 and DIM1.
        this.dataStorage = new DimensionDataStorage(id.equals(Level.f_46428_.m_135782_().toString())
            ? server.getWorldDir().resolve("data")
            : server.getWorldDir().resolve("dimensions").resolve(id.replace(':', '/')).resolve("data"));
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.registryAccess;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
