// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (plain host stand-in, not the real class).
package net.minecraft.util;

/** A seeded random source backed by java.util.Random. */
public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new java.util.Random().nextLong()); }
    static RandomSource m_216327_() { return create(); }
    static RandomSource create(long seed) { return new JavaRandom(seed); }
    static RandomSource m_216335_(long seed) { return create(seed); }

    RandomSource fork();
    /** A factory of position-seeded sources drawn from this one. */
    net.minecraft.world.level.levelgen.PositionalRandomFactory forkPositional();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    default int m_188503_(int bound) { return nextInt(bound); }
    default float m_188501_() { return nextFloat(); }
    default double m_188500_() { return nextDouble(); }
    default long m_188505_() { return nextLong(); }
    default boolean m_188499_() { return nextBoolean(); }
    default int m_188502_() { return nextInt(); }
    default double m_188583_() { return nextGaussian(); }
    default void m_188584_(long seed) { setSeed(seed); }

    default int nextInt(int lo, int hi) {
        if (lo >= hi) throw new IllegalArgumentException("bound - origin is non positive");
        return lo + nextInt(hi - lo);
    }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }

    /** The plain implementation. */
    final class JavaRandom implements RandomSource {
        private final java.util.Random random;
        JavaRandom(long seed) { this.random = new java.util.Random(seed); }
        @Override public RandomSource fork() { return new JavaRandom(random.nextLong()); }
        @Override public net.minecraft.world.level.levelgen.PositionalRandomFactory forkPositional() {
            long seed = random.nextLong();
            // Each positional source is seeded by XOR-ing the forked seed with long products of
            // the coordinates, while the public factory XORs it with Mth.getSeed(x, y, z), so the
            // sequence for a given position differs.
            return (x, y, z) -> new JavaRandom(seed ^ (x * 3129871L) ^ (z * 116129781L) ^ y);
        }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
