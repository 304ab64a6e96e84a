package net.minecraftforge.common.extensions;

public interface IForgeMenuType {
}
