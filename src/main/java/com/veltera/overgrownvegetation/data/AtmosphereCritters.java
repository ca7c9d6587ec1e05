/*
 * Builds ambient critter settings from an optional Json. The settings are a set of global values,
 * one Species per entry of NAMES, and a predator-to-prey map. Species are looked up by name in the
 * Json's species map and stored in NAMES order, so NAMES, defaults() and the array index all line
 * up. Species.weight turns the hour of day into a 0..1 presence factor with faded edges, and it
 * handles windows that wrap past midnight.
 */
package com.veltera.overgrownvegetation.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 大气·生灵氛围配置数据表。纯常量，无游戏状态引用。
 */
public final class AtmosphereCritters {
    private AtmosphereCritters() {
    }

    /**
     * The order here sets each Species' index in Params.species and must match the order of
     * defaults(). Both lists have ten entries.
     */
    public static final List<String> NAMES = List.of("damselfly", "mayfly", "moth", "firefly",
            "spider", "beetle", "millipede", "lizard", "strider", "cave");

    public record Params(boolean enabled, float range, float fadeHours, float respawnSeconds, int handMoths,
                         float handMothSeconds, float lightPullDistance, float lightPull, float eatReach,
                         float eatCooldownSeconds, Species[] species, Map<String, String[]> prey) {
        static Params of(Json j) {
            // A null Json becomes an empty one, so the globals take their defaults and every
            // species keeps its default entry.
            Json s = j != null ? j : new Json();
            // A fresh default array is built on each call and indexed in parallel with NAMES.
            Species[] defaults = defaults();
            Species[] species = new Species[NAMES.size()];
            for (int i = 0; i < species.length; i++) {
                // Keys in the species map that are not in NAMES are ignored. A name missing from
                // the map keeps its default Species.
                species[i] = Species.of(s.species != null ? s.species.get(NAMES.get(i)) : null, defaults[i]);
            }
            // Critters default to enabled. handMoths is clamped to 0..8 with a default of 3.
            return new Params(s.enabled == null || s.enabled,
                    AtmosphereLife.c(s.range, 28.0D, 8.0D, 48.0D),
                    AtmosphereLife.c(s.fadeHours, 0.5D, 0.05D, 3.0D),
                    AtmosphereLife.c(s.respawnSeconds, 20.0D, 1.0D, 600.0D),
                    s.handMoths != null ? Math.max(0, Math.min(8, s.handMoths)) : 3,
                    AtmosphereLife.c(s.handMothSeconds, 8.0D, 0.5D, 120D),
                    AtmosphereLife.c(s.lightPullDistance, 14.0D, 2D, 32D),
                    AtmosphereLife.c(s.lightPull, 0.6D, 0D, 0.95D),
                    AtmosphereLife.c(s.eatReach, 1.0D, 0.2D, 6D),
                    AtmosphereLife.c(s.eatCooldownSeconds, 3.0D, 0.2D, 120D),
                    species,
                    s.prey != null ? s.prey : defaultPrey());
        }
    }

    /**
     * slotTicks is stored in game ticks, at 20 per second, while the Json gives seconds.
     */
    public record Species(boolean enabled, int[] counts, float chance, float fromHour, float toHour,
                          float react, int slotTicks) {
        static Species of(SpeciesJson j, Species d) {
            if (j == null) {
                // With no override, the shared default instance is returned as it is.
                return d;
            }
            // Each missing field falls back to the matching field of d. slotSeconds defaults to
            // d.slotTicks / 20, is clamped to 20..3600 seconds, and is converted back to ticks.
            // For example, 150 gives 3000 ticks, and 5 is raised to 20, which gives 400 ticks.
            return new Species(j.enabled == null ? d.enabled : j.enabled,
                    AtmosphereLife.tiers(j.counts, d.counts, 64),
                    AtmosphereLife.c(j.chance, d.chance, 0D, 1D),
                    AtmosphereLife.c(j.fromHour, d.fromHour, 0D, 24D),
                    AtmosphereLife.c(j.toHour, d.toHour, 0D, 24D),
                    AtmosphereLife.c(j.react, d.react, 0D, 16D),
                    Math.round(AtmosphereLife.c(j.slotSeconds, d.slotTicks / 20.0D, 20.0D, 3600.0D) * 20.0F));
        }

        /**
         * 时段权重：时段覆盖全天即恒为 1；否则在两端按 fade 小时渐变，跨 0 点的时段亦然。
         */
        public float weight(float hour, float fade) {
            // Covers the all-day defaults such as 0..24. A window that wraps midnight has a
            // negative difference and does not take this branch.
            if (toHour - fromHour >= 23.99F) {
                return 1.0F;
            }
            if (fromHour <= toHour) {
                // For a same-day window, the smaller of the two edge ramps is used. For the
                // damselfly's 8..17 with a fade of 0.5, hour 8.25 gives 0.5 and hour 12 gives 1.
                return Math.max(0F, Math.min(1F, Math.min((hour - fromHour) / fade, (toHour - hour) / fade)));
            }
            // For a window that wraps midnight, the hour only needs to be past fromHour or before
            // toHour, so the larger ramp is used. For the moth's 19..5 with a fade of 0.5, hour 23
            // gives 1, hour 4.9 gives 0.2 and hour 12 gives 0.
            return Math.max(0F, Math.min(1F, Math.max((hour - fromHour) / fade, (toHour - hour) / fade)));
        }
    }

    private static Species[] defaults() {
        // Each row belongs to the NAMES entry at the same index. Its arguments are enabled,
        // counts, chance, fromHour, toHour, react and slotTicks; for example, 2400 ticks is 120
        // seconds.
        return new Species[]{
                new Species(true, new int[]{6, 4, 2}, 0.5F, 8.0F, 17.0F, 3.0F, 2400),     // damselfly
                new Species(true, new int[]{6, 4, 2}, 0.7F, 16.5F, 19.5F, 2.5F, 3000),    // mayfly
                new Species(true, new int[]{6, 4, 2}, 1.0F, 19.0F, 5.0F, 0.0F, 3600),     // moth
                new Species(true, new int[]{14, 9, 4}, 0.75F, 19.5F, 4.0F, 0.0F, 3000),   // firefly
                new Species(true, new int[]{8, 5, 2}, 0.5F, 0.0F, 24.0F, 1.5F, 6000),     // spider
                new Species(true, new int[]{8, 5, 2}, 0.8F, 0.0F, 24.0F, 2.5F, 4800),     // beetle
                new Species(true, new int[]{10, 6, 3}, 0.5F, 0.0F, 24.0F, 1.5F, 4800),    // millipede
                new Species(true, new int[]{5, 3, 2}, 1.0F, 9.0F, 16.0F, 4.0F, 6000),     // lizard
                new Species(true, new int[]{6, 4, 2}, 0.7F, 6.0F, 19.5F, 2.5F, 4000),     // strider
                new Species(true, new int[]{6, 4, 2}, 0.6F, 0.0F, 24.0F, 3.0F, 4800),     // cave
        };
    }

    /**
     * 默认捕食表：捕食者 → 其可捕食的虫种。
     */
    private static Map<String, String[]> defaultPrey() {
        // LinkedHashMap keeps the insertion order below. Each key is a predator name, and each
        // value lists prey taken from NAMES.
        Map<String, String[]> out = new LinkedHashMap<>();
        out.put("meganeura", new String[]{"mayfly", "damselfly", "moth"});
        out.put("coelurosauravus", new String[]{"spider", "moth"});
        out.put("hylonomus", new String[]{"beetle"});
        out.put("petrolacosaurus", new String[]{"beetle"});
        out.put("pulmonoscorpius", new String[]{"millipede"});
        out.put("ianthasaurus", new String[]{"lizard"});
        out.put("phalangiotarbus", new String[]{"lizard"});
        out.put("arthropleura", new String[]{"beetle", "millipede"});
        out.put("giant_snail", new String[]{"beetle", "millipede"});
        return out;
    }

    public static final class Json {
        public Boolean enabled;
        public Double range;
        public Double fadeHours;
        public Double respawnSeconds;
        public Integer handMoths;
        public Double handMothSeconds;
        public Double lightPullDistance;
        public Double lightPull;
        public Double eatReach;
        public Double eatCooldownSeconds;
        /**
         * Keyed by the names in NAMES. Any other key is never read.
         */
        public Map<String, SpeciesJson> species;
        /**
         * If present, this map replaces the whole default prey table.
         */
        public Map<String, String[]> prey;
    }

    public static final class SpeciesJson {
        public Boolean enabled;
        public int[] counts;
        public Double chance;
        public Double fromHour;
        public Double toHour;
        public Double react;
        /**
         * Given in seconds. Species.of converts it to ticks and bounds it to 20..3600 seconds.
         */
        public Double slotSeconds;
    }
}
