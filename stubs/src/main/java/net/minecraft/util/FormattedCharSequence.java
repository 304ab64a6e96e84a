// Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): one resolved line of text with its colour.
package net.minecraft.util;

import net.minecraft.ChatFormatting;

public interface FormattedCharSequence {
    /** Host-level: the resolved text. */
    String text();

    /** Host-level: the colour, or null for the default. */
    ChatFormatting color();

    static FormattedCharSequence of(String text, ChatFormatting color) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public ChatFormatting color() { return color; }
            @Override public String toString() { return text; }
        };
    }
}
