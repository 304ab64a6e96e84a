package net.minecraftforge.network;

public enum NetworkDirection {
}
