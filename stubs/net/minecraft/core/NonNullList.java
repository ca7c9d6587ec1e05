// Stand-in for Minecraft 1.20.1's net.minecraft.core.NonNullList (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that holds no nulls; a fixed-size list is filled with a default value. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] a = new Object[size];
        Arrays.fill(a, defaultValue);
        @SuppressWarnings("unchecked") List<E> l = (List<E>) Arrays.asList(a);
        return new NonNullList<>(l, defaultValue);
    }
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) { return withSize(size, defaultValue); }
    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... values) { return new NonNullList<>(Arrays.asList(values), defaultValue); }
    @SafeVarargs
    public static <E> NonNullList<E> m_122783_(E defaultValue, E... values) { return of(defaultValue, values); }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E v) { return list.set(i, Objects.requireNonNull(v)); }
    @Override public void add(int i, E v) { list.add(i, Objects.requireNonNull(v)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    /** Puts the default value back in every slot (or empties a growable list). */
    @Override public void clear() {
        if (defaultValue == null) { list.clear(); return; }
        for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
