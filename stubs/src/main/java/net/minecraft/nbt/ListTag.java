// Stand-in for Minecraft's ListTag (net.minecraft.nbt); written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = 0;

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    /** Host-level: element type id (0 while empty). */
    public byte elementType() { return list.isEmpty() ? 0 : type; }

    /** getCompound(index): an empty tag when out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    private void checkType(Tag tag) {
        if (!list.isEmpty() && tag.m_7060_() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        type = tag.m_7060_();
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    /**
     * A list of at most one element takes any tag here and adopts its type, whereas the game's
     * ListTag throws when the new tag's type differs from the list's.
     */
    @Override public Tag set(int index, Tag tag) { if (list.size() > 1) checkType(tag); else type = tag.m_7060_(); return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { checkType(tag); list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }

    void write(DataOutput out) throws IOException {
        out.writeInt(list.size());
        for (Tag t : list) CompoundTag.writeValue(out, t);
    }

    static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        int size = in.readInt();
        for (int i = 0; i < size; i++) tag.add((Tag) CompoundTag.readValue(in, in.readByte()));
        return tag;
    }
}
