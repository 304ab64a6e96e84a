// Stand-in for Minecraft's ResourceLocationException (net.minecraft); thrown by the ResourceLocation stand-in.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
