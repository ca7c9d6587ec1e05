/*
 * Derives wind, calm, gale and fog from a world seed, the game time and a Weather record, and
 * every random choice comes from hash, unit and smoothNoise, so equal inputs always give equal
 * outputs. The only shared state is the volatile tuning and forcing fields. sample builds an angle
 * from a slowly turning base angle, two multi-day beats and a rain-front swing. Its strength comes
 * from a daily curve times a per-day factor, raised while a front is active. Thunderstorms and
 * hashed strong days then override strength, and terrain adds sea and valley breezes before the
 * result is written into a reusable Sample.
 */
package com.veltera.overgrownvegetation.spore.field;

public final class PrevailingWind {

    private PrevailingWind() {}

    /**
     * Ticks per in-game day, which is the unit for all day indices and dayTick values here.
     */
    public static final int DAY = 24000;

    /**
     * Sentinel for a rain start or end that is not known.
     */
    public static final long NONE = Long.MIN_VALUE;

    public static final double STORM = 3.0;

    static final double P_SLOW_AMP_DEG = 30;
    static final double P_BASE_PERIOD_MIN = 30, P_BASE_PERIOD_MAX = 60;
    static final double P_BASE_WOBBLE_DEG = 40, P_BASE_WOBBLE_DAYS = 8;

    static final int P_FRONT_RAMP = 12_000;
    static final double P_FRONT_DECAY = 24_000;
    static final double P_FRONT_GAIN = 0.6;

    static final double P_DIURNAL_DEG = 15;
    static final double P_NIGHT = 0.15, P_AFTERNOON = 1.0;
    static final double P_DAY_VAR = 0.25;
    static final double P_RAIN_FLOOR = 0.6;

    /**
     * Multiplies STORM during thunderstorms, and it is volatile so a change from another thread is
     * seen by the next sample.
     */
    public static volatile double stormScale = 1.0;

    static final double P_STORM_TURB_DEG = 50;
    static final double P_STORM_TURB_PERIOD = 1500;

    static final double P_STRONG_OF_STORM = 0.65;
    static final double P_STRONG_AFTER_RAIN = 0.4;
    static final double P_STRONG_BASE = 0.045;

    static final double P_SEA_BREEZE = 0.4;
    static final double P_SEA_REACH = 4;
    static final double P_VALLEY_BREEZE = 0.3;

    public static volatile double calmChance = 0.08;
    public static final double P_CALM_DROP = 0.85;

    public static volatile double fogAfterRainChance = 0.50;
    public static volatile double fogMorningChance = 0.07;
    static final int P_FOG_RAIN_MIN = 4000, P_FOG_RAIN_SPAN = 3000;
    static final int P_FOG_MORNING_MIN = 4000, P_FOG_MORNING_SPAN = 1000;
    static final int P_FOG_RAMP = 1000;

    // Negative values mean "not forced".
    public static volatile double forcedCalm = -1;
    /**
     * Like calm and fog, a gale counts as forced from zero, so forcing it to 0 pins it at zero.
     */
    public static volatile double forcedGale = -1;
    /**
     * Any value of at least 0 is returned by fogLevel as the fog level, with kind 0.
     */
    public static volatile double forcedFog = -1;

    /**
     * All times are game ticks, and an end earlier than its start is read as rain that has not
     * ended yet.
     */
    public record Weather(boolean raining, boolean thundering,
                          long lastRainStart, long lastRainEnd, long prevRainStart, long prevRainEnd) {
        public static final Weather CLEAR = new Weather(false, false, NONE, NONE, NONE, NONE);
    }

    /**
     * seaDir and up are direction vectors scaled by the breeze terms, and an infinite seaDist
     * switches the sea breeze off, so FLAT adds no breeze.
     */
    public record Terrain(double seaDist, double seaDirX, double seaDirZ, double upX, double upZ) {
        public static final Terrain FLAT = new Terrain(Double.POSITIVE_INFINITY, 0, 0, 0, 0);
    }

    public static final class Sample {
        public double dirX, dirZ;
        public double strength;
        public boolean storm;
        public boolean strongDay;
        public double calm;
        public double gale;

        /**
         * Calm lowers the wind near the ground, so strength 1 with calm 1 gives 1 - 0.85 = 0.15.
         */
        public double ground() {
            return calm > 0 ? strength * (1 - P_CALM_DROP * calm) : strength;
        }

        /**
         * atan2 returns a value in (-180, 180], and negatives are shifted so the result lies in
         * [0, 360).
         */
        public double angleDeg() {
            double d = Math.toDegrees(Math.atan2(dirZ, dirX));
            return d < 0 ? d + 360 : d;
        }
    }

    public static void sample(long seed, long gameTime, Weather weather, Sample out) {
        sample(seed, gameTime, weather, Terrain.FLAT, out);
    }

    /**
     * Writes every field of out, so one Sample can be reused between calls.
     */
    public static void sample(long seed, long gameTime, Weather weather, Terrain terrain, Sample out) {
        long day = Math.floorDiv(gameTime, DAY);
        // floorMod keeps dayTick in [0, DAY) even for negative game times.
        double dayTick = Math.floorMod(gameTime, DAY);

        double baseAng = synopticAngle(seed, gameTime, weather);
        double strength = diurnalStrength(dayTick) * dayFactor(seed, gameTime)
                * (1 + P_FRONT_GAIN * frontGain(gameTime, weather));
        // Rain never lets the wind fall below 0.6.
        if (weather.raining) strength = Math.max(strength, P_RAIN_FLOOR);
        // Adds a daily swing of up to 15 degrees either way.
        double angle = baseAng + Math.toRadians(P_DIURNAL_DEG) * Math.sin(2 * Math.PI * dayTick / DAY);

        boolean storm = weather.raining && weather.thundering;
        boolean strongDay = false;
        double gale = 0;
        double forcedGale = PrevailingWind.forcedGale;
        if (storm) {
            // A thunderstorm replaces the strength outright, for example 3.0 × 1.0, and adds
            // turbulent turning from noise with a period of 1500 ticks.
            strength = STORM * stormScale;
            angle += Math.toRadians(P_STORM_TURB_DEG) * smoothNoise(seed ^ 0x5707, gameTime / P_STORM_TURB_PERIOD);
        } else if (forcedGale >= 0 || isStrongDay(seed, Math.floorDiv(gameTime + 1000L, DAY), weather)) {
            double envS = forcedGale >= 0 ? forcedGale : strongEnvelope(dayTick);
            if (envS > 0) {
                gale = envS;
                // Samples the synoptic angle at the tick where this shifted day begins, so for
                // shifted day 5 that is tick 119000, and the gale blends toward that one fixed
                // direction.
                double yesterdayAngle = synopticAngle(seed, Math.floorDiv(gameTime + 1000L, DAY) * DAY - 1_000, weather);
                // At full envelope the gale is 3.0 × 0.65 = 1.95, and it only takes over when it
                // is stronger than the existing wind, although strongDay is set either way.
                double windMag = STORM * P_STRONG_OF_STORM * envS;
                if (windMag > strength) {
                    angle = lerpAngle(angle, yesterdayAngle, envS);
                    strength = windMag;
                }
                strongDay = true;
            }
        }

        double vx = strength * Math.cos(angle);
        double vy = strength * Math.sin(angle);

        // Local breezes: sea breeze and valley breeze follow the daily cycle.
        double dayE = Math.sin(2 * Math.PI * dayTick / DAY);
        if (terrain.seaDist() < Double.POSITIVE_INFINITY) {
            // The sea breeze fades with distance, so seaDist 4 gives 0.4 × e^-1 ≈ 0.147 times
            // dayE. Because dayE changes sign, it reverses at night.
            double w = P_SEA_BREEZE * Math.exp(-terrain.seaDist() / P_SEA_REACH) * dayE;
            vx -= w * terrain.seaDirX();
            vy -= w * terrain.seaDirZ();
        }
        double vup = P_VALLEY_BREEZE * dayE;
        vx += vup * terrain.upX();
        vy += vup * terrain.upZ();

        double vm = Math.hypot(vx, vy);
        // When the breezes cancel the wind, the unbroken angle still gives a unit direction.
        if (vm < 1e-9) {
            out.dirX = Math.cos(angle);
            out.dirZ = Math.sin(angle);
        } else {
            out.dirX = vx / vm;
            out.dirZ = vy / vm;
        }
        out.strength = vm;
        out.storm = storm;
        out.strongDay = strongDay;
        out.gale = gale;
        double envC = PrevailingWind.forcedCalm;
        // Forced calm is ignored in a thunderstorm, and natural calm is only rolled on dry days
        // that are not strong days.
        if (envC >= 0) {
            out.calm = storm ? 0 : envC;
        } else if (!weather.raining && !strongDay) {
            out.calm = calmLevel(seed, day, dayTick, weather);
        } else {
            out.calm = 0;
        }
    }


    /**
     * From tick 23000 on it rolls for the next day, so the pre-dawn ramp of strongEnvelope belongs
     * to the day it leads into. The result is that envelope, between 0 and 1, and it is 0 on
     * strong days.
     */
    public static double calmLevel(long seed, long day, double dayTick, Weather weather) {
        double chance = calmChance;
        if (chance <= 0) return 0;
        long d = dayTick >= 23_000 ? day + 1 : day;
        if (isStrongDay(seed, d, weather)) return 0;
        final long K = 0xca1d;
        if (unit(hash(seed ^ K, d)) >= chance) return 0;
        return strongEnvelope(dayTick);
    }

    /**
     * Uses the same hashed roll as calmLevel but without the 23000 shift.
     */
    public static boolean isCalmDay(long seed, long day, Weather weather) {
        double chance = calmChance;
        if (chance <= 0 || isStrongDay(seed, day, weather)) return false;
        final long K = 0xca1d;
        return unit(hash(seed ^ K, day)) < chance;
    }


    // out[0] receives the fog kind: 1 after rain, 0 otherwise.
    public static double fogLevel(long seed, long gameTime, Weather weather, int[] out) {
        double env = PrevailingWind.forcedFog;
        if (env >= 0) {
            if (out != null) out[0] = 0;
            return env;
        }
        if (weather.raining) return 0;
        double level = 0;
        int kind = 0;
        // An end earlier than the start counts as no end, so no after-rain fog is rolled.
        long effRE = weather.lastRainEnd != NONE && weather.lastRainEnd >= weather.lastRainStart
                ? weather.lastRainEnd : NONE;
        // After-rain fog needs the rain to end at tick 14000 or later of its day and a hashed roll
        // keyed on that end tick. The window then runs from the rain end to 4000–7000 ticks later.
        if (effRE != NONE && fogAfterRainChance > 0
                && Math.floorMod(effRE, DAY) >= 14_000
                && unit(hash(seed ^ 0xf06a, effRE)) < fogAfterRainChance) {
            // With a span roll of 0.5, the fog ends at effRE + 4000 + 1500.
            long s = effRE + P_FOG_RAIN_MIN + Math.round(P_FOG_RAIN_SPAN * unit(hash(seed ^ 0xf06b, effRE)));
            level = fogWindow(gameTime, effRE, s);
            kind = 1;
        }
        if (fogMorningChance > 0) {
            // Morning fog shifts the day index by 2000 ticks, so its window opens 2000 ticks
            // before the day starts and lasts 4000–5000 ticks. It replaces after-rain fog only
            // when it is denser.
            long d = Math.floorDiv(gameTime + 2000L, DAY);
            if (unit(hash(seed ^ 0xf06c, d)) < fogMorningChance) {
                long start = d * DAY - 2000L;
                long end = start + P_FOG_MORNING_MIN + Math.round(P_FOG_MORNING_SPAN * unit(hash(seed ^ 0xf06d, d)));
                double m = fogWindow(gameTime, start, end);
                if (m > level) { level = m; kind = 0; }
            }
        }
        // A strong day thins fog by its envelope, so fog is gone where the gale is at full
        // strength.
        if (level > 0 && isStrongDay(seed, Math.floorDiv(gameTime + 1000L, DAY), weather)) {
            level *= 1 - strongEnvelope(Math.floorMod(gameTime, DAY));
        }
        if (out != null) out[0] = kind;
        return level;
    }

    /**
     * Ramps up over the first 1000 ticks and down over the last 1000 ticks, so 500 ticks in gives
     * smooth(0.5) = 0.5.
     */
    private static double fogWindow(long t, long s, long e) {
        if (t < s || t >= e) return 0;
        return smooth(Math.min(t - s, e - t) / (double) P_FOG_RAMP);
    }


    /**
     * Adds two sine beats with hashed periods of 3–7 days and hashed phases, together scaled to 30
     * degrees, on top of the base angle and the front offset.
     */
    static double synopticAngle(long seed, long gameTime, Weather weather) {
        double day = gameTime / (double) DAY;
        double daily = baseAngle(seed, day);
        double beat = 0;
        for (int k = 0; k < 2; k++) {
            double pk = 3 + 4 * unit(hash(seed, 10 + k));
            beat += Math.sin(2 * Math.PI * day / pk + 2 * Math.PI * unit(hash(seed, 20 + k)));
        }
        return daily + Math.toRadians(P_SLOW_AMP_DEG) * beat + frontOffset(seed, gameTime, weather);
    }

    /**
     * Turns one full circle every 30–60 days in a hashed direction, plus up to 40 degrees of noise
     * wobble that changes over about 8 days.
     */
    public static double baseAngle(long seed, double day) {
        double ang = 2 * Math.PI * unit(hash(seed, 1));
        double per = P_BASE_PERIOD_MIN + (P_BASE_PERIOD_MAX - P_BASE_PERIOD_MIN) * unit(hash(seed, 2));
        double sign = unit(hash(seed, 3)) < 0.5 ? -1 : 1;
        ang += sign * 2 * Math.PI * day / per;
        ang += Math.toRadians(P_BASE_WOBBLE_DEG) * smoothNoise(seed ^ 0xba5e, day / P_BASE_WOBBLE_DAYS);
        return ang;
    }

    /**
     * The previous rain's front is evaluated at the moment the current rain started and used as
     * the offset that the current front swings from.
     */
    static double frontOffset(long seed, long t, Weather w) {
        if (w.lastRainStart == NONE || t < w.lastRainStart) return 0;
        double offset = 0;
        if (w.prevRainStart != NONE) {
            offset = oneFront(seed, w.lastRainStart, w.prevRainStart, w.prevRainEnd, 0);
        }
        long effEnd = (w.lastRainEnd != NONE && w.lastRainEnd >= w.lastRainStart) ? w.lastRainEnd : NONE;
        return oneFront(seed, t, w.lastRainStart, effEnd, offset);
    }


    /**
     * The target is the offset plus 90–180 degrees, reached by smoothstep over 12000 ticks. After
     * the rain ends it decays toward the nearest whole turn of the target with a time constant of
     * 24000 ticks.
     */
    private static double oneFront(long seed, long t, long lastStart, long lastEnd, double offset) {
        double fa = offset + Math.toRadians(90 + 90 * unit(hash(seed, lastStart)));
        if (t < lastStart + P_FRONT_RAMP) {
            return offset + (fa - offset) * smooth((t - lastStart) / (double) P_FRONT_RAMP);
        }
        if (lastEnd != NONE && t > lastEnd) {
            long from = Math.max(lastEnd, lastStart + P_FRONT_RAMP);
            // For fa = 3 rad, round(3 / 2π) = 0, so the angle decays back toward 0.
            double base = 2 * Math.PI * Math.round(fa / (2 * Math.PI));
            return base + (fa - base) * Math.exp(-(t - from) / P_FRONT_DECAY);
        }
        return fa;
    }

    /**
     * Uses the same ramp and decay as oneFront, giving a gain from 0 to 1.
     */
    static double frontGain(long t, Weather w) {
        if (w.lastRainStart == NONE || t < w.lastRainStart) return 0;
        if (t < w.lastRainStart + P_FRONT_RAMP) {
            return smooth((t - w.lastRainStart) / (double) P_FRONT_RAMP);
        }
        long effEnd = (w.lastRainEnd != NONE && w.lastRainEnd >= w.lastRainStart) ? w.lastRainEnd : NONE;
        if (effEnd != NONE && t > effEnd) {
            return Math.exp(-(t - Math.max(effEnd, w.lastRainStart + P_FRONT_RAMP)) / P_FRONT_DECAY);
        }
        return 1;
    }

    /**
     * The curve peaks at 1.0 at tick 8000 and stays at the night value 0.15 outside ticks
     * 2000–14000, where the cosine is 0 or less.
     */
    static double diurnalStrength(double dayTick) {
        double l = Math.cos(2 * Math.PI * (dayTick - 8000) / DAY);
        double sun = l > 0 ? Math.pow(l, 1.5) : 0;
        return P_NIGHT + (P_AFTERNOON - P_NIGHT) * sun;
    }

    /**
     * Scales strength by up to 25% either way, using noise that changes over about a day.
     */
    static double dayFactor(long seed, long gameTime) {
        return 1 + P_DAY_VAR * smoothNoise(seed ^ 0xda7, gameTime / (double) DAY);
    }


    /**
     * The base chance is 4.5%, and it rises to 40% on the first shifted day after either recorded
     * rain ends.
     */
    public static boolean isStrongDay(long seed, long day, Weather weather) {
        double p = P_STRONG_BASE;
        if (dawnDayAfter(weather.lastRainEnd, weather.lastRainStart) == day
                || dawnDayAfter(weather.prevRainEnd, weather.prevRainStart) == day) {
            p = P_STRONG_AFTER_RAIN;
        }
        return unit(hash(seed ^ 0x57a0, day)) < p;
    }

    // Index of the first day whose dawn follows the end of the given rain.
    private static long dawnDayAfter(long lastRainEnd, long lastRainStart) {
        if (lastRainEnd == NONE || lastRainEnd < lastRainStart) return NONE;
        // A rain end at tick 30000 gives floorDiv(54999, 24000) = 2, which is the shifted day that
        // begins at tick 47000.
        long dawnMC = lastRainEnd + 1000L + DAY;
        return Math.floorDiv(dawnMC - 1, DAY);
    }

    static double strongEnvelope(double dayTick) {
        // Ticks 23000 and later are mapped to -1000..0, so the ramp runs from tick 23000 to tick
        // 1000. The envelope is full from 1000 to 12000 and falls to 0 at 14000, so tick 0 gives
        // smooth(0.5) = 0.5.
        double t = dayTick >= 23_000 ? dayTick - DAY : dayTick;
        if (t < -1_000 || t > 14_000) return 0;
        if (t < 1_000)  return smooth((t + 1_000) / 2_000.0);
        if (t > 12_000) return smooth((14_000 - t) / 2_000.0);
        return 1.0;
    }


    // SplitMix64-style mixer.
    public static long hash(long seed, long v) {
        // Callers xor the seed with different constants to get independent streams from the same
        // world seed.
        long z = seed + 0x9E3779B97F4A7C15L * (v + 7146057691288625177L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public static double unit(long bits) {
        // Keeps the top 53 bits, which gives a value in [0, 1).
        return (bits >>> 11) * 0x1.0p-53;
    }

    /**
     * Value noise in [-1, 1] that is smoothly interpolated between hashed integer lattice points,
     * so x = 2.5 lies halfway between the values for 2 and 3.
     */
    static double smoothNoise(long seed, double x) {
        long i = (long) Math.floor(x);
        double f = x - i;
        double a = unit(hash(seed, i)) * 2 - 1;
        double b = unit(hash(seed, i + 1)) * 2 - 1;
        return a + (b - a) * smooth(f);
    }

    /**
     * Clamps the input to [0, 1] before applying smoothstep.
     */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    static double lerpAngle(double a, double b, double t) {
        // IEEEremainder wraps the difference into [-π, π], so for a = 0.1 and b = 6.2 the blend
        // goes about -0.18 rad instead of nearly a full turn.
        return a + Math.IEEEremainder(b - a, 2 * Math.PI) * t;
    }
}
