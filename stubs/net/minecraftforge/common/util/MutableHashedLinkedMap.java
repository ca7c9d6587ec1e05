// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.MutableHashedLinkedMap (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An insertion-ordered map whose keys are compared by identity; iterates over its entries. */
public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Keys here are always compared by identity, while Forge's map compares them with a hash
     * strategy chosen when the map is made.
     */
    private final Map<IdentityKey<K>, Map.Entry<K, V>> map = new LinkedHashMap<>();

    private record IdentityKey<K>(K key) {
        @Override
        public boolean equals(Object o) {
            return o instanceof IdentityKey<?> other && other.key == key;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }
    }

    public V put(K key, V value) {
        Map.Entry<K, V> old = map.put(new IdentityKey<>(key), Map.entry(key, value));
        return old == null ? null : old.getValue();
    }

    public boolean contains(K key) {
        return map.containsKey(new IdentityKey<>(key));
    }

    public V get(K key) {
        Map.Entry<K, V> e = map.get(new IdentityKey<>(key));
        return e == null ? null : e.getValue();
    }

    public V remove(K key) {
        Map.Entry<K, V> e = map.remove(new IdentityKey<>(key));
        return e == null ? null : e.getValue();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return map.values().iterator();
    }
}
