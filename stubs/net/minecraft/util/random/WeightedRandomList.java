// Stand-in for Minecraft 1.20.1's net.minecraft.util.random.WeightedRandomList (plain host stand-in, not the real class).
package net.minecraft.util.random;

import java.util.List;

/** A list of weighted entries. */
public class WeightedRandomList<E> {
    private final List<E> items;
    private WeightedRandomList(List<E> items) { this.items = List.copyOf(items); }
    public static <E> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }
    public boolean isEmpty() { return items.isEmpty(); }
    public boolean m_146337_() { return isEmpty(); }
    public List<E> unwrap() { return items; }
    public List<E> m_146338_() { return unwrap(); }
}
