// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderSet (plain host stand-in, not the real class).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/** An ordered set of holders; Named is the contents of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);
    default boolean m_203333_(Holder<T> holder) { return contains(holder); }
    default int m_203632_() { return size(); }
    default java.util.Optional<Holder<T>> getRandomElement(net.minecraft.util.RandomSource random) {
        int n = size();
        return n == 0 ? java.util.Optional.empty() : java.util.Optional.of(get(random.nextInt(n)));
    }
    default java.util.Optional<Holder<T>> m_213653_(net.minecraft.util.RandomSource random) { return getRandomElement(random); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    /** A fixed list of holders. */
    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;
        Direct(List<? extends Holder<T>> contents) { this.contents = List.copyOf(contents); }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int index) { return contents.get(index); }
        @Override public boolean contains(Holder<T> holder) { return contents.contains(holder); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    /** The contents of a tag (empty until bound). */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }
        void bind(List<Holder<T>> holders) { this.contents = new ArrayList<>(holders); }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int index) { return contents.get(index); }
        /**
         * A holder counts here if it is the same object or wraps the same value, so a Direct
         * holder of a tagged value is contained. Minecraft's named set asks the holder is(key),
         * which is false for a Direct holder.
         */
        @Override public boolean contains(Holder<T> holder) {
            for (Holder<T> h : contents) {
                if (h == holder || h.value() == holder.value()) return true;
            }
            return false;
        }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
