// Stand-in for Minecraft's Component (net.minecraft.network.chat); written from the mod's callers.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** translatable(key). */
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, null, new Object[0]); }

    /** translatable(key, args): args may be Components, resolved when the text is read. */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(key, null, args.clone()); }

    /** literal(text). */
    static MutableComponent m_237113_(String text) { return new MutableComponent(null, text, new Object[0]); }

    /** empty(). */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** The text a player reads: translation keys resolved through the mod's en_us.json. */
    String getString();

    /** copy. */
    MutableComponent m_6881_();

    /** getVisualOrderText. */
    FormattedCharSequence m_7532_();

    /** Host-level: adds a translation (e.g. names of the host's vanilla items); the lang file still wins. */
    static void addTranslation(String key, String text) { Translations.add(key, text); }
}
