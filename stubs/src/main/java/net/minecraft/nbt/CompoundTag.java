// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt); written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores only int, long, string, list and compound values; the game's class also holds bytes,
 * shorts, floats, doubles and arrays.
 */
public class CompoundTag implements Tag {
    // Values are Integer, Long, String or Tag (CompoundTag / ListTag).
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.m_6426_() : v));
        return copy;
    }

    static byte typeOf(Object value) {
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof String) return TAG_STRING;
        return ((Tag) value).m_7060_();
    }

    public void m_128405_(String key, int value) { values.put(key, value); }
    public void m_128356_(String key, long value) { values.put(key, value); }
    public void m_128359_(String key, String value) { values.put(key, java.util.Objects.requireNonNull(value, "value")); }

    public Tag m_128365_(String key, Tag value) {
        Object old = values.put(key, java.util.Objects.requireNonNull(value, "value"));
        return old instanceof Tag t ? t : null;
    }

    /** contains(key, type); 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Object value = values.get(key);
        if (value == null) return false;
        byte id = typeOf(value);
        return id == type || (type == TAG_ANY_NUMERIC && (id == TAG_INT || id == TAG_LONG));
    }

    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getList(key, elementType): an empty list if absent, not a list or of another element type. */
    public ListTag m_128437_(String key, int type) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)) return list;
        return new ListTag();
    }

    // Host-level helpers.
    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** Host-level: binary encoding used by the host to save SavedData files. */
    public void write(DataOutput out) throws IOException {
        // Writes an int count, then key, type byte and value for each entry; the game's NBT puts
        // the type byte first and ends with a zero byte, so the two formats differ.
        out.writeInt(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey());
            writeValue(out, e.getValue());
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        // No size or depth limit applies here, unlike the game's accounted reader.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            tag.values.put(key, readValue(in, in.readByte()));
        }
        return tag;
    }

    static void writeValue(DataOutput out, Object value) throws IOException {
        byte id = typeOf(value);
        out.writeByte(id);
        switch (id) {
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_LIST -> ((ListTag) value).write(out);
            default -> ((CompoundTag) value).write(out);
        }
    }

    static Object readValue(DataInput in, byte id) throws IOException {
        return switch (id) {
            case TAG_INT -> in.readInt();
            case TAG_LONG -> in.readLong();
            case TAG_STRING -> in.readUTF();
            case TAG_LIST -> ListTag.read(in);
            case TAG_COMPOUND -> read(in);
            default -> throw new IOException("Unknown tag type " + id);
        };
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            sb.append(k).append(':');
            if (v instanceof String s) sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            else sb.append(v).append(v instanceof Long ? "L" : "");
        });
        return sb.append('}').toString();
    }
}
