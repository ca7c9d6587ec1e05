// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.PalettedContainer (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** 16x16x16 values (index (y*16+z)*16+x): one shared value until a place is set to another, then an array. */
public class PalettedContainer<T> {
    private Object single;
    private Object[] values;

    public PalettedContainer(T fill) {
        this.single = fill;
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public PalettedContainer<T> copy() {
        PalettedContainer<T> c = new PalettedContainer<>(null);
        c.single = single;
        c.values = values == null ? null : values.clone();
        return c;
    }
    public PalettedContainer<T> m_199931_() { return copy(); }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) (values == null ? single : values[index(x, y, z)]); }
    public T m_63087_(int x, int y, int z) { return get(x, y, z); }

    /**
     * Unlike Minecraft's, which wraps this in a threading check that throws when two threads use
     * the container at once, this stub has no such check.
     */
    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (values == null) {
            if (value == single) return value;
            values = new Object[4096];
            Arrays.fill(values, single);
        }
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        if (values == null) return test.test((T) single);
        for (Object o : values) if (test.test((T) o)) return true;
        return false;
    }
}
