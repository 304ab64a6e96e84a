// Stand-in for Minecraft's RegistryAccess (net.minecraft.core); only passed through to getResultItem here.
package net.minecraft.core;

public class RegistryAccess {
    /** Host-level: the one instance levels hand out. */
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
