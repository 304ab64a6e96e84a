// Stand-in for Forge's ModConfig (net.minecraftforge.fml.config); written from the mod's callers.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;
    private boolean loadedOnce;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** Host: (re)loads the file from configDir and posts Loading the first time, Reloading afterwards, on the mod bus. */
    public void load(Path configDir) {
        spec.load(configDir.resolve(fileName));
        FMLJavaModLoadingContext.get().getModEventBus().post(loadedOnce ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
        loadedOnce = true;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
