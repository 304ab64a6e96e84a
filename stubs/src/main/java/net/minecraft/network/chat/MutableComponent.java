// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat); written from the mod's callers.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

import java.util.Arrays;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String key;      // translation key, or null for a literal
    private final String literal;
    private final Object[] args;
    private ChatFormatting color;

    MutableComponent(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    /** withStyle(ChatFormatting): sets the colour and returns this. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        this.color = formatting;
        return this;
    }

    /** Host-level: the colour set through withStyle, or null. */
    public ChatFormatting color() { return color; }

    /** Host-level: the translation key, or null for a literal. */
    public String key() { return key; }

    /** Host-level: the translation arguments. */
    public Object[] args() { return args.clone(); }

    @Override public String getString() { return key == null ? literal : Translations.format(Translations.get(key), args); }

    @Override public MutableComponent m_6881_() { return new MutableComponent(key, literal, args).m_130940_(color); }

    @Override public FormattedCharSequence m_7532_() { return FormattedCharSequence.of(getString(), color); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.key, key) && Objects.equals(m.literal, literal)
                && Arrays.equals(m.args, args) && m.color == color;
    }

    @Override public int hashCode() { return Objects.hash(key, literal, Arrays.hashCode(args), color); }

    @Override public String toString() { return getString(); }
}
