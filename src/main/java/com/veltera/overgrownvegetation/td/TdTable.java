/*
 * Builds an immutable set of raid tuning values from a Json holder of boxed fields, where null
 * means "not given". The constructor passes every field through clampInt or clampDouble. It then
 * keeps virtualSpawnMin ≤ virtualSpawnMax ≤ virtualSpawnFarthest, copies escort chances into a
 * fixed array indexed by group count, and parses the excluded ids into ResourceLocations. Nothing
 * changes after construction, so callers only read values through the accessors, escortChance and
 * escortExcluded. fromJson builds a new table on each call, DEFAULT is the table for null input,
 * and describe renders every value as one sorted string.
 */
package com.veltera.overgrownvegetation.td;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 老巢建造战数值表：不可变对象，由 {@link Json} 构造，每一项缺失或非有限值时取默认值，
 * 其余按各自上下限截断。
 */
public final class TdTable {

    /**
     * Every field is boxed so an absent value stays null and the constructor can tell it apart
     * from an explicit 0. For example, warningTicks null gives 1200, while warningTicks 0 stays 0.
     */
    public static final class Json {
        public Double startBiomass;
        public Double overgrownSearchRadius;
        public Integer warningTicks;
        public Integer cooldownTicks;
        public Double pauseWithoutPlayersRadius;
        public Integer abandonTicks;
        public Integer concurrentCap;
        public Integer maxVirtualSwarms;
        public Integer swarmSpawnIntervalTicks;
        public Integer virtualReserve;
        public Double virtualSpawnMin;
        public Double virtualSpawnMax;
        public Double virtualSpawnBeyondSight;
        public Double virtualSpawnFarthest;
        public Double directionalShare;
        public Double directionalSpread;
        public Double directionalOvergrownBias;
        public Double materializeRadius;
        public Double playerMaterializeRadius;
        public Double airSwarmShare;
        public Double groundSpeedFactor;
        public Double airSpeed;
        public Integer strayDiscardTicks;
        public Double presentationRadius;
        public Double bossBarRadius;
        public Double defenseSuppressRadius;
        public Double targetMaxHp;
        public Double breakHardnessFactor;
        /**
         * A null siegeDamage object is treated as an empty one, so both of its entries fall back
         * to their own defaults (support 2.0, rangedScout 0.0).
         */
        public SiegeDamageJson siegeDamage;
        public Integer defeatCorruptionRadius;
        public Double defeatCorruptionNoise;
        public Double climberShare;
        public Double hostileClearRadius;
        public Integer maxAirAttackers;
        public Double otherBreakTimeMultiplier;
        public Double corruptedBreakTimeMultiplier;
        public Integer bridgeWidth;
        /**
         * Keys are group counts written as decimal strings "5" to "9", and any other key is
         * ignored. A non-null map replaces the defaults as a whole, so a map that gives only "5"
         * leaves counts 6 to 9 at 0.0, not at the default 0.15, 0.10, 0.10 and 0.05.
         */
        public Map<String, Double> escortChance;
        /**
         * Entries may be written with or without a namespace. A non-null list replaces the default
         * list entirely, so an empty list excludes nothing.
         */
        public List<String> escortExcluded;
    }

    public static final class SiegeDamageJson {
        public Double support;
        public Double rangedScout;
    }

    private final double startBiomass;
    private final double overgrownSearchRadius;
    private final int warningTicks;
    private final int cooldownTicks;
    private final double pauseWithoutPlayersRadius;
    private final int abandonTicks;
    private final int concurrentCap;
    private final int maxVirtualSwarms;
    private final int swarmSpawnIntervalTicks;
    private final int virtualReserve;
    private final double virtualSpawnMin;
    private final double virtualSpawnMax;
    private final double virtualSpawnBeyondSight;
    private final double virtualSpawnFarthest;
    private final double directionalShare;
    private final double directionalSpread;
    private final double directionalOvergrownBias;
    private final double materializeRadius;
    private final double playerMaterializeRadius;
    private final double airSwarmShare;
    private final double groundSpeedFactor;
    private final double airSpeed;
    private final int strayDiscardTicks;
    private final double presentationRadius;
    private final double bossBarRadius;
    private final double defenseSuppressRadius;
    /**
     * The four float fields are clamped as doubles first and only then narrowed to float.
     */
    private final float targetMaxHp;
    private final float breakHardnessFactor;
    private final float siegeDamageSupport;
    private final float siegeDamageRangedScout;
    private final int defeatCorruptionRadius;
    private final double defeatCorruptionNoise;
    private final double climberShare;
    private final double hostileClearRadius;
    private final int maxAirAttackers;
    private final double otherBreakTimeMultiplier;
    private final double corruptedBreakTimeMultiplier;
    private final int bridgeWidth;
    /** 索引 5..9 有效，其余 0（{@link #escortChance(int)} 守卫）。 */
    private final double[] escortChance = new double[10];
    /**
     * This is an unmodifiable view over a TreeSet, so its toString in describe lists the ids in
     * sorted order.
     */
    private final Set<ResourceLocation> escortExcluded;

    public static final int ESCORT_MIN_GROUP = 5;
    public static final int ESCORT_MAX_GROUP = 9;

    /**
     * Keys are strings so that this map has the same shape as Json.escortChance and the same
     * lookup works on both.
     */
    private static final Map<String, Double> DEFAULT_ESCORT_CHANCE = Map.of(
            "5", 0.25, "6", 0.15, "7", 0.10, "8", 0.10, "9", 0.05);

    private static final List<String> DEFAULT_ESCORT_EXCLUDED = List.of("bathymnes", "erebomnes", "voramnes", "fodimnes");

    /**
     * A null j behaves exactly like a Json whose fields are all null, which is how DEFAULT is
     * produced.
     */
    private TdTable(@Nullable Json j) {
        Json src = j != null ? j : new Json();
        SiegeDamageJson siege = src.siegeDamage != null ? src.siegeDamage : new SiegeDamageJson();
        // clampDouble(null, 2000.0, 0.0, 1.0e9) gives 2000.0, while an input of -5 is raised to
        // 0.0 and 3e9 is lowered to 1e9.
        this.startBiomass = clampDouble(src.startBiomass, 2000.0, 0.0, 1.0e9);
        this.overgrownSearchRadius = clampDouble(src.overgrownSearchRadius, 192.0, 0.0, 1024.0);
        this.warningTicks = clampInt(src.warningTicks, 1200, 0, 72_000);
        this.cooldownTicks = clampInt(src.cooldownTicks, 72_000, 0, 2_400_000);
        // Unlike most radii here, the floor is 8.0, so an input of 0 becomes 8.0.
        this.pauseWithoutPlayersRadius = clampDouble(src.pauseWithoutPlayersRadius, 128.0, 8.0, 1024.0);
        this.abandonTicks = clampInt(src.abandonTicks, 72_000, 20, 2_400_000);
        this.concurrentCap = clampInt(src.concurrentCap, 500, 1, 2000);
        this.maxVirtualSwarms = clampInt(src.maxVirtualSwarms, 40, 1, 500);
        this.swarmSpawnIntervalTicks = clampInt(src.swarmSpawnIntervalTicks, 20, 1, 72_000);
        this.virtualReserve = clampInt(src.virtualReserve, 150, 0, 5000);
        this.virtualSpawnMin = clampDouble(src.virtualSpawnMin, 128.0, 16.0, 1024.0);
        // This must run after virtualSpawnMin is assigned. With min 300 and max 200, the clamped
        // max of 200 is raised to 300, so the range is never inverted.
        this.virtualSpawnMax = Math.max(virtualSpawnMin, clampDouble(src.virtualSpawnMax, 192.0, 16.0, 1024.0));
        this.virtualSpawnBeyondSight = clampDouble(src.virtualSpawnBeyondSight, 16.0, -1.0, 256.0);
        // The same raise is applied to the next bound. With max 600 and farthest 480, farthest
        // becomes 600, which completes the ordering min ≤ max ≤ farthest.
        this.virtualSpawnFarthest = Math.max(virtualSpawnMax,
                clampDouble(src.virtualSpawnFarthest, 480.0, 16.0, 1024.0));
        this.directionalShare = clampDouble(src.directionalShare, 0.60, 0.0, 1.0);
        this.directionalSpread = clampDouble(src.directionalSpread, 30.0, 1.0, 180.0);
        this.directionalOvergrownBias = clampDouble(src.directionalOvergrownBias, 0.75, 0.0, 1.0);
        this.materializeRadius = clampDouble(src.materializeRadius, 96.0, 8.0, 512.0);
        this.playerMaterializeRadius = clampDouble(src.playerMaterializeRadius, 48.0, 0.0, 512.0);
        this.airSwarmShare = clampDouble(src.airSwarmShare, 0.10, 0.0, 1.0);
        this.groundSpeedFactor = clampDouble(src.groundSpeedFactor, 1.0, 0.01, 10.0);
        this.airSpeed = clampDouble(src.airSpeed, 0.5, 0.01, 10.0);
        this.strayDiscardTicks = clampInt(src.strayDiscardTicks, 1200, 20, 72_000);
        this.presentationRadius = clampDouble(src.presentationRadius, 160.0, 0.0, 512.0);
        this.bossBarRadius = clampDouble(src.bossBarRadius, 192.0, 0.0, 1024.0);
        this.defenseSuppressRadius = clampDouble(src.defenseSuppressRadius, 256.0, 0.0, 2048.0);
        // The upper bound of 1.0e7 sits well inside float range, so the narrowing cast cannot
        // overflow.
        this.targetMaxHp = (float) clampDouble(src.targetMaxHp, 1000.0, 1.0, 1.0e7);
        this.breakHardnessFactor = (float) clampDouble(src.breakHardnessFactor, 10.0, 0.0, 10000.0);
        this.siegeDamageSupport = (float) clampDouble(siege.support, 2.0, 0.0, 10000.0);
        this.siegeDamageRangedScout = (float) clampDouble(siege.rangedScout, 0.0, 0.0, 10000.0);
        this.defeatCorruptionRadius = clampInt(src.defeatCorruptionRadius, 24, 0, 64);
        this.defeatCorruptionNoise = clampDouble(src.defeatCorruptionNoise, 2.0, 0.0, 16.0);
        this.climberShare = clampDouble(src.climberShare, 0.35, 0.0, 1.0);
        // The default 0.0 lies strictly inside the range -1.0 to 2048.0, so a negative input down
        // to -1.0 is accepted as given.
        this.hostileClearRadius = clampDouble(src.hostileClearRadius, 0.0, -1.0, 2048.0);
        this.maxAirAttackers = clampInt(src.maxAirAttackers, 20, 0, 2000);
        this.otherBreakTimeMultiplier = clampDouble(src.otherBreakTimeMultiplier, 5.0, 1.0, 1000.0);
        // The ranges differ on purpose: corrupted is capped at 1.0 and other is floored at 1.0. An
        // input of 0.5 for other therefore becomes 1.0.
        this.corruptedBreakTimeMultiplier = clampDouble(src.corruptedBreakTimeMultiplier, 0.25, 0.0, 1.0);
        // An input of 10 is lowered to 5 and an input of 1 is raised to 3.
        this.bridgeWidth = clampInt(src.bridgeWidth, 4, 3, 5);

        // Only a null map falls back to the defaults; a map that is present but empty produces
        // all-zero chances.
        Map<String, Double> chance = src.escortChance != null ? src.escortChance : DEFAULT_ESCORT_CHANCE;
        for (int n = ESCORT_MIN_GROUP; n <= ESCORT_MAX_GROUP; n++) {
            // A missing key, a null value or a non-finite value gives 0.0, not the default for
            // that count. A value of 1.5 is lowered to 1.0.
            this.escortChance[n] = clampDouble(chance.get(Integer.toString(n)), 0.0, 0.0, 1.0);
        }
        Set<ResourceLocation> excluded = new TreeSet<>();
        // A null list falls back to the defaults, while a list that is present is used exactly as
        // given.
        for (String raw : src.escortExcluded != null ? src.escortExcluded : DEFAULT_ESCORT_EXCLUDED) {
            // 未带命名空间的 id 默认归入本模组命名空间
            ResourceLocation id = raw == null ? null
                    : ResourceLocation.tryParse(raw.contains(":") ? raw : "overgrown_vegetation:" + raw);
            // Null entries and strings that tryParse rejects are dropped without error, and the
            // set collapses duplicates. For example, "bathymnes" and
            // "overgrown_vegetation:bathymnes" become one entry.
            if (id != null) {
                excluded.add(id);
            }
        }
        this.escortExcluded = Collections.unmodifiableSet(excluded);
    }

    /**
     * The fallback itself is not clamped, so each default passed in must already lie within min
     * and max. For example, clampInt(1, 4, 3, 5) gives 3, while clampInt(null, 4, 3, 5) gives 4.
     */
    private static int clampInt(@Nullable Integer value, int fallback, int min, int max) {
        return value == null ? fallback : Math.max(min, Math.min(max, value));
    }

    /**
     * NaN and ±Infinity both take the fallback rather than a bound. For example, Infinity for
     * airSpeed gives 0.5, not 10.0.
     */
    private static double clampDouble(@Nullable Double value, double fallback, double min, double max) {
        return value == null || !Double.isFinite(value) ? fallback : Math.max(min, Math.min(max, value));
    }

    // ---- trigger ----
    public double startBiomass() { return startBiomass; }
    public double overgrownSearchRadius() { return overgrownSearchRadius; }
    public int warningTicks() { return warningTicks; }
    public int cooldownTicks() { return cooldownTicks; }

    // ---- players / raid lifecycle ----
    public double pauseWithoutPlayersRadius() { return pauseWithoutPlayersRadius; }
    public int abandonTicks() { return abandonTicks; }

    // ---- swarm volume ----
    public int concurrentCap() { return concurrentCap; }
    public int maxVirtualSwarms() { return maxVirtualSwarms; }
    public int swarmSpawnIntervalTicks() { return swarmSpawnIntervalTicks; }
    public int virtualReserve() { return virtualReserve; }
    public double virtualSpawnMin() { return virtualSpawnMin; }
    /**
     * The value returned here is never below virtualSpawnMin.
     */
    public double virtualSpawnMax() { return virtualSpawnMax; }
    public double virtualSpawnBeyondSight() { return virtualSpawnBeyondSight; }
    /** 远端生成距离上界，不小于 {@link #virtualSpawnMax()}。 */
    public double virtualSpawnFarthest() { return virtualSpawnFarthest; }
    public double directionalShare() { return directionalShare; }
    public double directionalSpread() { return directionalSpread; }
    public double directionalOvergrownBias() { return directionalOvergrownBias; }
    // ---- materialization / AI ----
    public double materializeRadius() { return materializeRadius; }
    public double playerMaterializeRadius() { return playerMaterializeRadius; }
    public double airSwarmShare() { return airSwarmShare; }
    public int maxAirAttackers() { return maxAirAttackers; }
    public double otherBreakTimeMultiplier() { return otherBreakTimeMultiplier; }
    public double corruptedBreakTimeMultiplier() { return corruptedBreakTimeMultiplier; }
    public int bridgeWidth() { return bridgeWidth; }
    public double groundSpeedFactor() { return groundSpeedFactor; }
    public double airSpeed() { return airSpeed; }
    public int strayDiscardTicks() { return strayDiscardTicks; }

    // ---- presentation ----
    public double presentationRadius() { return presentationRadius; }
    public double bossBarRadius() { return bossBarRadius; }

    // ---- defense interaction ----
    public double defenseSuppressRadius() { return defenseSuppressRadius; }

    // ---- target / bridge ----
    public float targetMaxHp() { return targetMaxHp; }
    public float breakHardnessFactor() { return breakHardnessFactor; }
    public float siegeDamageSupport() { return siegeDamageSupport; }
    public float siegeDamageRangedScout() { return siegeDamageRangedScout; }

    // ---- defeat consequence ----
    public int defeatCorruptionRadius() { return defeatCorruptionRadius; }
    public double defeatCorruptionNoise() { return defeatCorruptionNoise; }

    // ---- roster ----
    public double climberShare() { return climberShare; }
    public double hostileClearRadius() { return hostileClearRadius; }

    // ---- escort ----
    public double escortChance(int totalGroups) {
        // Counts outside 5 to 9 return 0.0 without touching the array, so a count of 4, 10 or a
        // negative number cannot index out of bounds. A count of 7 returns escortChance[7].
        return totalGroups < ESCORT_MIN_GROUP || totalGroups > ESCORT_MAX_GROUP ? 0.0 : escortChance[totalGroups];
    }

    /**
     * This is an exact match against the parsed ids, so the caller must pass a namespaced id; a
     * bare path never matches.
     */
    public boolean escortExcluded(ResourceLocation groupId) {
        return escortExcluded.contains(groupId);
    }

    /** 全部调参的确定序平铺。 */
    public String describe() {
        // The TreeMap orders the section keys alphabetically, so the output order does not depend
        // on the order of the put calls.
        Map<String, Object> out = new TreeMap<>();
        out.put("trigger", List.of(startBiomass, overgrownSearchRadius, warningTicks, cooldownTicks));
        out.put("players", List.of(pauseWithoutPlayersRadius, abandonTicks,
                bossBarRadius, defenseSuppressRadius, presentationRadius));
        out.put("swarms", List.of(concurrentCap, maxVirtualSwarms, swarmSpawnIntervalTicks, virtualReserve,
                virtualSpawnMin, virtualSpawnMax, virtualSpawnBeyondSight, virtualSpawnFarthest,
                materializeRadius, playerMaterializeRadius, airSwarmShare, groundSpeedFactor, airSpeed,
                strayDiscardTicks, maxAirAttackers));
        out.put("target", List.of(targetMaxHp, breakHardnessFactor, siegeDamageSupport, siegeDamageRangedScout,
                otherBreakTimeMultiplier, corruptedBreakTimeMultiplier));
        out.put("defeat", List.of(defeatCorruptionRadius, defeatCorruptionNoise));
        // The array is rendered through Arrays.toString, so all ten slots appear, including the
        // always-zero slots 0 to 4.
        out.put("roster", List.of(climberShare, hostileClearRadius, Arrays.toString(escortChance), escortExcluded.toString()));
        out.put("bridge", List.of(bridgeWidth));
        out.put("direction", List.of(directionalShare, directionalSpread, directionalOvergrownBias));
        return out.toString();
    }

    /**
     * No instance is cached, so each call clamps and parses its input again.
     */
    public static TdTable fromJson(@Nullable Json j) {
        return new TdTable(j);
    }

    /**
     * This is built from null input, so it also carries the default escort chances and excluded
     * ids.
     */
    public static final TdTable DEFAULT = new TdTable(null);
}
