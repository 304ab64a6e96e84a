// Stand-in for Minecraft's ChatFormatting (net.minecraft); written from the mod's callers.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55);

    private final int rgb;

    ChatFormatting(int rgb) { this.rgb = rgb; }

    /** Host-level: RGB colour. */
    public int getColor() { return rgb; }
}
