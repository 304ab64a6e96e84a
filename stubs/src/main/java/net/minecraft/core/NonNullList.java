// Stand-in for Minecraft's NonNullList (net.minecraft.core); written from the mod's callers.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private NonNullList(List<E> list) { this.list = list; }

    /** Host-level: a fixed-size list filled with defaultValue (withSize). */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        List<E> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(defaultValue);
        return new NonNullList<>(list);
    }

    /** Host-level: a fixed-size list of the given elements (of). */
    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... elements) {
        for (E e : elements) Objects.requireNonNull(e);
        return new NonNullList<>(Arrays.asList(elements.clone()));
    }

    @Override public E get(int index) { return list.get(index); }
    @Override public E set(int index, E value) { return list.set(index, Objects.requireNonNull(value)); }
    @Override public int size() { return list.size(); }
}
