package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
