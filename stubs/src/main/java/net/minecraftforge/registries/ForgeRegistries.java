package net.minecraftforge.registries;

public class ForgeRegistries {
}
