// Stand-in for Minecraft's Tag (net.minecraft.nbt); written from the mod's callers.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3, TAG_LONG = 4, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_ANY_NUMERIC = 99;

    /** Type id (getId). */
    byte m_7060_();

    /** Deep copy. */
    Tag m_6426_();
}
