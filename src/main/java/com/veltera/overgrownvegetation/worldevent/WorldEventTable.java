/*
 * Turns an optional parsed JSON settings object into checked event tuning: each scalar, omen and
 * per-kind spec falls back to a built-in value when it is missing or invalid, and is clamped into
 * range otherwise. The private constructor does all the parsing, so the only ways to get a table
 * are fromJson and the shared DEFAULT. DEFAULT is built from an empty Json and so holds every
 * built-in value. Callers then read the public fields and look up per-kind data through spec,
 * omenPhase and omenLength.
 */
package com.veltera.overgrownvegetation.worldevent;

import java.util.EnumMap;
import java.util.Map;

/**
 * 世界イベント層のテーブル設定。
 *
 * <p>JSONが無ければ{@link #DEFAULT}が使われる(組み込みのままで動く)。項目ごとの部分上書きも可。
 * 不正な値や欠けた値は組み込み値に戻る。</p>
 */
public final class WorldEventTable {

    /**
     * Built from null, which the constructor treats as an empty Json, so every field takes its
     * built-in value.
     */
    public static final WorldEventTable DEFAULT = new WorldEventTable(null);

    /** くじの間隔(日)の下限と上限。 */
    public final double intervalMinDays;
    public final double intervalMaxDays;
    public final double fixedWaitDays;
    public final double fogWaitDays;
    /** 1以下に抑えた持ち越しの割合。 */
    public final double carrySeen;
    public final int maxCarry;
    /** 潮だまり中のポンプ性能倍率。 */
    public final double leyTidePumpMultiplier;
    /** 影の霧係数の下限。 */
    public final double shadowMinFog;
    public final int shadowMinTicks;
    public final int omenTod;
    /**
     * Holds {phase, length} pairs; only kinds with a built-in omen or a JSON omen entry have one.
     */
    private final EnumMap<WorldEventKind, int[]> omens = new EnumMap<>(WorldEventKind.class);
    /**
     * Filled for every WorldEventKind by the constructor loop, so spec() returns non-null for any
     * kind.
     */
    private final EnumMap<WorldEventKind, Spec> specs = new EnumMap<>(WorldEventKind.class);

    public record Spec(double weight, int minPhase, int[][] windows, int length,
                       boolean skipInRain, boolean needFog, int totality) {}

    /** 設定ファイルの形。 */
    public static final class Json {
        public Double intervalMinDays;
        public Double intervalMaxDays;
        public Double fixedWaitDays;
        public Double fogWaitDays;
        public Double carrySeen;
        public Integer maxCarry;
        public Double leyTidePumpMultiplier;
        public Double shadowMinFog;
        public Integer shadowMinTicks;
        public Integer omenTod;
        public Map<String, OmenJson> omens;
        public Map<String, EventJson> events;
    }

    public static final class OmenJson {
        public Integer phase;
        public Integer length;
    }

    public static final class EventJson {
        public Double weight;
        public Integer minPhase;
        public int[][] windows;
        public Integer length;
        public Boolean skipInRain;
        public Boolean needFog;
        public Integer totality;
    }

    private WorldEventTable(Json json) {
        Json j = json != null ? json : new Json();
        // nn already turns null, NaN and infinite input into the default and floors negatives;
        // e.g. -3 becomes 0, and a missing value becomes 7.
        this.intervalMinDays = Math.max(0, nn(j.intervalMinDays, 7.0));
        // The maximum is raised to at least the minimum, so a minimum of 7 with a maximum of 5
        // yields the range 7..7.
        this.intervalMaxDays = Math.max(intervalMinDays, nn(j.intervalMaxDays, 15.0));

        this.fixedWaitDays = nn(j.fixedWaitDays, 3.0);
        this.fogWaitDays = nn(j.fogWaitDays, 10.0);
        this.carrySeen = Math.min(1.0, nn(j.carrySeen, 0.5));
        this.maxCarry = Math.max(0, j.maxCarry != null ? j.maxCarry : 0);
        this.leyTidePumpMultiplier = nn(j.leyTidePumpMultiplier, 1.25);
        this.shadowMinFog = Math.min(1.0, nn(j.shadowMinFog, 0.3));
        this.shadowMinTicks = Math.max(1, j.shadowMinTicks != null ? j.shadowMinTicks : 2400);
        // Wrapped into one 24000-tick day: -1 becomes 23999 and 30000 becomes 6000.
        this.omenTod = j.omenTod != null ? Math.floorMod(j.omenTod, 24000) : 12500;
        omens.put(WorldEventKind.AURORA, new int[]{3, 2400});
        omens.put(WorldEventKind.SPORE_PILLARS, new int[]{7, 10500});
        if (j.omens != null) {
            // Unknown ids and null entries are skipped; each accepted entry replaces the whole
            // pair.
            j.omens.forEach((id, o) -> {
                WorldEventKind kind = WorldEventKind.byId(id);
                if (kind != null && o != null) {
                    // A kind with no built-in omen starts from phase -1 and length 2400, so a JSON
                    // entry that gives only a length still leaves omenPhase at -1.
                    int[] def = omens.getOrDefault(kind, new int[]{-1, 2400});
                    omens.put(kind, new int[]{o.phase != null ? o.phase : def[0],
                            o.length != null ? Math.max(20, o.length) : def[1]});
                }
            });
        }
        for (WorldEventKind kind : WorldEventKind.values()) {
            Spec def = defaults(kind);
            EventJson e = j.events != null ? j.events.get(kind.id) : null;
            if (e == null) {
                specs.put(kind, def);
                continue;
            }
            // One bad pair discards the whole JSON window list in favour of the default list;
            // pairs are not merged.
            int[][] windows = validWindows(e.windows) ? e.windows : def.windows;
            // A negative weight falls back to the default instead of being clamped to zero, while
            // minPhase, length and totality are clamped (length to at least 20 ticks).
            specs.put(kind, new Spec(
                    e.weight != null && e.weight >= 0 ? e.weight : def.weight,
                    e.minPhase != null ? Math.max(0, e.minPhase) : def.minPhase,
                    windows,
                    e.length != null ? Math.max(20, e.length) : def.length,
                    e.skipInRain != null ? e.skipInRain : def.skipInRain,
                    e.needFog != null ? e.needFog : def.needFog,
                    e.totality != null ? Math.max(0, e.totality) : def.totality));
        }
    }

    /** 組み込み値(JSONはこれを上書きする)。 */
    static Spec defaults(WorldEventKind kind) {
        return switch (kind) {
            case AURORA -> new Spec(1.0, 3, new int[][]{{12500, 12500}}, 10500, true, false, 0);
            case SPORE_PILLARS -> new Spec(0.0, 7, new int[][]{{12500, 12500}}, 10500, false, false, 0);
            case GLOWING_TIDE -> new Spec(1.0, 3, new int[][]{{13000, 13000}}, 10000, false, false, 0);
            case ECLIPSE -> new Spec(1.0, 0, new int[][]{{1500, 4500}}, 7200, true, false, 1800);
            // The first value here exceeds the second; validWindows accepts that because it only
            // checks that both values lie in 0..23999.
            case HORIZON_SHADOW -> new Spec(1.0, 0, new int[][]{{22500, 1500}, {10500, 12000}}, 12000, false, true, 0);
            case HALO -> new Spec(1.0, 0, new int[][]{{1000, 5000}}, 3000, true, false, 0);
            case LEY_TIDE -> new Spec(1.0, 0, new int[][]{{0, 23999}}, 12000, false, false, 0);
            case METEOR_SHOWER -> new Spec(1.0, 0, new int[][]{{13000, 13000}}, 10000, true, false, 0);
        };
    }

    private static boolean validWindows(int[][] w) {
        if (w == null || w.length == 0) return false;
        for (int[] pair : w) {
            if (pair == null || pair.length != 2 || pair[0] < 0 || pair[0] >= 24000
                    || pair[1] < 0 || pair[1] >= 24000) return false;
        }
        return true;
    }

    /**
     * Null, NaN and infinities yield the default, and finite values are floored at 0, so no scalar
     * read through here is negative.
     */
    private static double nn(Double v, double def) {
        return v != null && Double.isFinite(v) ? Math.max(0, v) : def;
    }

    /** 合図のフェーズ(合図が無ければ-1)。 */
    public int omenPhase(WorldEventKind kind) {
        int[] o = omens.get(kind);
        return o != null ? o[0] : -1;
    }

    /** 合図の長さ(tick)。 */
    public int omenLength(WorldEventKind kind) {
        int[] o = omens.get(kind);
        // Kinds without an omen entry report their event spec length instead.
        return o != null ? o[1] : spec(kind).length;
    }

    public Spec spec(WorldEventKind kind) {
        return specs.get(kind);
    }

    public static WorldEventTable fromJson(Json json) {
        // A null argument returns the shared DEFAULT instance rather than a new table.
        return json == null ? DEFAULT : new WorldEventTable(json);
    }
}
