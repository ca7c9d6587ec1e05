/*
 * Turns the deserialized gnat, lizard and bark-creak settings for giant trees into immutable
 * parameter records. Params.of is the entry point: it hands each sub-block, or null when the root
 * or block is missing, to the matching record's of. That method swaps null for an empty JSON
 * object, so each missing key takes its default. Decimal settings pass through AtmosphereLife.c
 * with a default and a range, integer counts are bounded inline, and the gnat count tiers go
 * through AtmosphereLife.tiers.
 */
package com.veltera.overgrownvegetation.data;

/** Giant Tree life settings: gnats, lizards and bark creak. */
public final class AtmosphereGiantLife {
    private AtmosphereGiantLife() { }

    /**
     * Deserialized root; any of the three blocks may be absent, and Params.of passes null on for
     * each missing one.
     */
    public static final class Json {
        public GnatsJson gnats;
        public LizardsJson lizards;
        public CreakJson creak;
    }

    /**
     * Boxed and array fields stay null when a key is missing, which the of method reads as "use
     * the default" rather than zero.
     */
    public static final class GnatsJson {
        public Double fromHour, toHour, nightGlow, spread, depth, angular, minHalf, speed, maxDistance;
        public Integer swarms;
        public int[] counts;
    }

    public static final class LizardsJson {
        public Boolean enabled;
        public Integer perTree;
        public Double range, fleeDistance, climbSpeed, fleeSeconds, heightBelow, heightAbove, length, respawnSeconds;
    }

    public static final class CreakJson {
        public Boolean enabled;
        public Double threshold, cooldown, range, volume;
    }

    /** Gnat swarm settings, clamped to their valid ranges with defaults for missing values. */
    public record GnatsParams(float fromHour, float toHour, float nightGlow, int swarms, int[] counts, float spread,
            float depth, float angular, float minHalf, float speed, float maxDistance) {
        /**
         * A null block behaves like an empty one. The swarm count is bounded to 0..8 with default
         * 5, so 12 becomes 8 and -1 becomes 0. The count tiers default to {100, 65, 28}, with 256
         * passed to AtmosphereLife.tiers as well.
         */
        static GnatsParams of(GnatsJson json) {
            GnatsJson g = json != null ? json : new GnatsJson();
            return new GnatsParams(
                    AtmosphereLife.c(g.fromHour, 7.0, 0.0, 24.0), AtmosphereLife.c(g.toHour, 19.0, 0.0, 24.0),
                    AtmosphereLife.c(g.nightGlow, 0.6, 0.0, 1.0),
                    g.swarms != null ? Math.max(0, Math.min(8, g.swarms)) : 5,
                    AtmosphereLife.tiers(g.counts, new int[]{100, 65, 28}, 256),
                    AtmosphereLife.c(g.spread, 4.0, 0.5, 16.0), AtmosphereLife.c(g.depth, 3.0, 0.5, 16.0),
                    AtmosphereLife.c(g.angular, 0.0022, 0.0002, 0.01),
                    AtmosphereLife.c(g.minHalf, 0.030, 0.005, 0.30),
                    AtmosphereLife.c(g.speed, 0.25, 0.02, 2.0), AtmosphereLife.c(g.maxDistance, 260.0, 32.0, 512.0)
            );
        }
    }

    /** Tree lizard settings; enabled unless explicitly turned off. */
    public record LizardsParams(boolean enabled, int perTree, float range, float fleeDistance, float climbSpeed,
                                float fleeSeconds, float heightBelow, float heightAbove, float length,
                                float respawnSeconds) {
        static LizardsParams of(LizardsJson json) {
            LizardsJson l = json != null ? json : new LizardsJson();
            // Lizards are off only when enabled is explicitly false; null or true both enable
            // them. perTree is bounded to 0..8 with default 3.
            return new LizardsParams(
                    l.enabled == null || l.enabled,
                    l.perTree != null ? Math.max(0, Math.min(8, l.perTree)) : 3,
                    AtmosphereLife.c(l.range, 64.0, 8.0, 128.0),
                    AtmosphereLife.c(l.fleeDistance, 6.0, 1.0, 24.0), AtmosphereLife.c(l.climbSpeed, 5.0, 0.5, 20.0),
                    AtmosphereLife.c(l.fleeSeconds, 2.5, 0.3, 10.0),
                    AtmosphereLife.c(l.heightBelow, 1.0, 0.0, 16.0), AtmosphereLife.c(l.heightAbove, 9.0, 0.0, 32.0),
                    AtmosphereLife.c(l.length, 1.2, 0.15, 2.0), AtmosphereLife.c(l.respawnSeconds, 20.0, 1.0, 600.0)
            );
        }
    }

    /** Bark creak settings; disabled unless explicitly turned on. */
    public record CreakParams(boolean enabled, float threshold, float cooldown, int range, float volume) {
        static CreakParams of(CreakJson json) {
            CreakJson c = json != null ? json : new CreakJson();
            // Unlike lizards, creak is on only when enabled is explicitly true. The range is
            // bounded as a double and then rounded to an int, so 100.4 becomes 100 and 300 becomes
            // 256.
            return new CreakParams(
                    c.enabled != null && c.enabled,
                    AtmosphereLife.c(c.threshold, 0.55, 0.05, 2.0), AtmosphereLife.c(c.cooldown, 14.0, 1.0, 600.0),
                    Math.round(AtmosphereLife.c(c.range, 96.0, 16.0, 256.0)),
                    AtmosphereLife.c(c.volume, 0.8, 0.0, 2.0)
            );
        }
    }

    public record Params(GnatsParams gnats, LizardsParams lizards, CreakParams creak) {
        /**
         * Accepts a null root, in which case all three groups are built purely from defaults.
         */
        public static Params of(Json json) {
            return new Params(
                    GnatsParams.of(json != null ? json.gnats : null),
                    LizardsParams.of(json != null ? json.lizards : null),
                    CreakParams.of(json != null ? json.creak : null)
            );
        }
    }
}
