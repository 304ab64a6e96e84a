package net.minecraftforge.network;

public class NetworkRegistry {
}
