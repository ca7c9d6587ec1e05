/*
 * Normalizes a JSON-bound holder of base-memory, scouting, march and wave numbers into an
 * immutable table of public final fields. The private constructor reads each value once: null or
 * non-finite doubles take a default through nonNeg and negatives become 0. Integers are clamped to
 * fixed ranges, and each maximum is raised to its already assigned minimum. Waves are read into a
 * sorted unmodifiable list that readWaves fills with built-in defaults when no entry is usable, so
 * the list is never empty. waveFor, waveIndex and keep answer queries against these fields.
 */
package com.veltera.overgrownvegetation.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 拠点記憶・偵察・侵攻の数値表。欠けた値や不正な値は既定値に落とす。
 */
public final class BaseMemoryTable {

    /**
     * Built from a null holder, so every field holds its default; fromJson hands out this shared
     * instance when given null.
     */
    public static final BaseMemoryTable DEFAULT = new BaseMemoryTable(null);

    // ==================== json ====================

    public static final class Json {
        /**
         * Null counts as true, so only an explicit false disables the feature.
         */
        public Boolean enabled;
        /**
         * Floored at 20 by the constructor and defaulted to 400 when absent.
         */
        public Integer sampleTicks;
        public Double roomFactor;
        /**
         * Floored at 1 hour after nonNeg, with a default of 48.
         */
        public Double presenceCapHours;
        public Double structureHours;
        public Integer structureCap;
        public Integer scanHalfHeight;
        /** 拠点のチャンク半径 (0..4)。 */
        public Integer clusterChunks;
        public Double rememberScore;
        public Double decayStartDays;
        public Double forgetRecognizedDays;
        public Double forgetRememberedDays;
        /** 同じ拠点だと判定する距離 (ブロック)。 */
        public Double matchBlocks;
        /**
         * The constructor floors this at 4 and raises scoutWatchMax to at least its result.
         */
        public Double scoutWatchMin;
        public Double scoutWatchMax;
        public Integer scoutWatchMinTicks;
        public Integer scoutWatchMaxTicks;
        public Integer scoutGoTimeoutTicks;
        public Integer scoutLeaveTicks;
        public Integer scoutLeaveBlocks;
        public Double scoutSearchBlocks;
        public Double scoutFromMinBlocks;
        /**
         * Floored at 0.01 days, and scoutIntervalMaxDays is raised to at least this value.
         */
        public Double scoutIntervalMinDays;
        public Double scoutIntervalMaxDays;
        public Double scoutRetryDays;
        public Double scoutQuietIntervalMinDays;
        public Double scoutQuietIntervalMaxDays;
        public Double scoutFirstDays;
        public Double recognizeMinDays;
        public Double recognizeMaxDays;
        public Double killAdvanceDays;
        public Boolean scoutSpawnEnabled;
        public Double scoutSpawnMinBlocks;
        public Double scoutSpawnMaxBlocks;
        /** 出現地点を選ぶ扇の角度 (度, 0..180)。 */
        public Double scoutSpawnSpreadDeg;
        /**
         * Clamped to 1..32 with a default of 8.
         */
        public Integer scoutSpawnTries;
        public Double scoutSpawnPlayerMinBlocks;
        public Double scoutSpawnCost;
        public Double marchArriveBlocks;
        public Integer marchTimeoutTicks;
        public Double waveIntervalMinDays;
        public Double waveIntervalMaxDays;
        /**
         * Null entries are skipped, and if nothing usable remains the five built-in waves are used
         * instead.
         */
        public List<WaveJson> waves;
        public Double evolveBaseBlocks;
        /** 既定 0.5。 */
        public Double farNurserySkip;
        /** 方位の数 (4..16)。 */
        public Integer weakSectors;
        /** 方位ひとつあたりの標本数 (1..64)。 */
        public Integer weakSamplesPerSector;
        /** 拠点中央からの測定半径 (ブロック)。 */
        public Double weakRingMin;
        public Double weakRingMax;
        /** 既定 1.0。 */
        public Double weakDangerWeight;
        /** 刷新間隔 (日)。 */
        public Double weakRefreshDays;
        /** 半径 (ブロック, 既定 40)。 */
        public Double flankRadius;
        /** 到着とみなす距離 (ブロック, 既定 8)。 */
        public Double flankArriveBlocks;
        /** 割合 (既定 1.0)。 */
        public Double flankShare;
    }

    /**
     * One wave entry; a missing or non-finite fromDays becomes 0, and each count is clamped to
     * 0..32 with null read as 0.
     */
    public static final class WaveJson {
        /** この日数以降に使う波。 */
        public Double fromDays;
        public Integer stageZero;
        public Integer developed;
        public Integer g2;
        public Integer g3plus;
    }

    // ==================== 正規化後の値 ====================

    public record Wave(double fromDays, int stageZero, int developed, int g2, int g3plus) {
        /**
         * Sum of the four counts, for example 5 + 1 + 4 + 0 = 10 for the first built-in wave.
         */
        public int total() {
            return stageZero + developed + g2 + g3plus;
        }
    }

    /**
     * Fields are assigned only in the constructor, so a table never changes after it is built.
     */
    public final boolean enabled;
    public final int sampleTicks;
    public final double roomFactor;
    public final double presenceCapHours;
    public final double structureHours;
    public final int structureCap;
    public final int scanHalfHeight;
    public final int clusterChunks;
    public final double rememberScore;
    public final double decayStartDays;
    public final double forgetRecognizedDays;
    public final double forgetRememberedDays;
    public final double matchBlocks;
    public final double scoutWatchMin;
    public final double scoutWatchMax;
    public final int scoutWatchMinTicks;
    public final int scoutWatchMaxTicks;
    public final int scoutGoTimeoutTicks;
    public final int scoutLeaveTicks;
    public final int scoutLeaveBlocks;
    public final double scoutSearchBlocks;
    public final double scoutFromMinBlocks;
    public final double scoutIntervalMinDays;
    public final double scoutIntervalMaxDays;
    public final double scoutRetryDays;
    public final double scoutQuietIntervalMinDays;
    public final double scoutQuietIntervalMaxDays;
    public final double scoutFirstDays;
    public final double recognizeMinDays;
    public final double recognizeMaxDays;
    public final double killAdvanceDays;
    public final boolean scoutSpawnEnabled;
    public final double scoutSpawnMinBlocks;
    public final double scoutSpawnMaxBlocks;
    public final double scoutSpawnSpreadDeg;
    public final int scoutSpawnTries;
    public final double scoutSpawnPlayerMinBlocks;
    public final double scoutSpawnCost;
    public final double marchArriveBlocks;
    public final int marchTimeoutTicks;
    public final double waveIntervalMinDays;
    public final double waveIntervalMaxDays;
    /** fromDays 昇順。 */
    public final List<Wave> waves;
    public final double evolveBaseBlocks;
    public final double farNurserySkip;
    public final int weakSectors;
    public final int weakSamplesPerSector;
    public final double weakRingMin;
    public final double weakRingMax;
    public final double weakDangerWeight;
    public final double weakRefreshDays;
    public final double flankRadius;
    public final double flankArriveBlocks;
    public final double flankShare;

    /** その日の波 (最後に超えた fromDays のもの)。どれにも届かなければ先頭。 */
    public Wave waveFor(double dayNumber) {
        // Starts from the first wave, which exists because readWaves never returns an empty list
        // and has the smallest fromDays after sorting.
        Wave current = waves.get(0);
        for (Wave w : waves) {
            // The small epsilon lets a day number that falls a hair short of fromDays through
            // floating-point error still count as reached. With the built-in waves, day 3.0 passes
            // fromDays 0, 1 and 2 but not 4, so the wave starting at day 2 is returned.
            if (dayNumber + 1.0e-9 >= w.fromDays()) {
                current = w;
            }
        }
        return current;
    }

    /** その日の波の番号 (1 始まり)。 */
    public int waveIndex(double dayNumber) {
        // Starts at 0 so that a day before every wave yields 1, matching waveFor's fallback to the
        // first wave. With the built-in waves, day 4 last matches position 3 and returns 4.
        int index = 0;
        for (int i = 0; i < waves.size(); i++) {
            if (dayNumber + 1.0e-9 >= waves.get(i).fromDays()) {
                index = i;
            }
        }
        return index + 1;
    }

    /**
     * Builds the wave list from raw entries, skipping nulls and normalizing each field.
     */
    private static List<Wave> readWaves(List<WaveJson> raw) {
        List<Wave> result = new ArrayList<>();
        if (raw != null) {
            for (WaveJson e : raw) {
                if (e == null) {
                    continue;
                }
                result.add(new Wave(nonNeg(e.fromDays, 0.0),
                        cnt(e.stageZero), cnt(e.developed), cnt(e.g2), cnt(e.g3plus)));
            }
        }
        // Falls back to the built-in waves only when no entry survived, so a single valid entry
        // replaces all five defaults.
        if (result.isEmpty()) {
            // 既定の波。
            result.add(new Wave(0, 5, 1, 4, 0));
            result.add(new Wave(1, 6, 2, 6, 1));
            result.add(new Wave(2, 7, 3, 7, 3));
            result.add(new Wave(4, 9, 4, 10, 7));
            result.add(new Wave(6, 11, 5, 13, 11));
        }
        // List.sort is stable, so waves with equal fromDays keep their input order and the later
        // one wins in waveFor and waveIndex.
        result.sort(Comparator.comparingDouble(Wave::fromDays));
        // List.copyOf returns an unmodifiable list, so callers cannot reorder or empty the waves.
        return List.copyOf(result);
    }

    /**
     * Null becomes 0, and other values are clamped to 0..32, so 40 gives 32 and -3 gives 0.
     */
    private static int cnt(Integer v) {
        return v == null ? 0 : Math.max(0, Math.min(32, v));
    }

    /**
     * Returns def for null, NaN or infinity, and clamps any other value to at least 0, so -5 gives
     * 0. The def argument itself is returned unclamped.
     */
    private static double nonNeg(Double v, double def) {
        return v == null || !Double.isFinite(v) ? def : Math.max(0.0, v);
    }

    /**
     * Field order matters here: each minimum and decayStartDays are assigned before the maxima and
     * forget days that read them.
     */
    private BaseMemoryTable(Json j) {
        Json d = j != null ? j : new Json();
        enabled = d.enabled == null || d.enabled;
        // Unboxes the given Integer or uses 400, then floors the value at 20.
        sampleTicks = Math.max(20, d.sampleTicks != null ? d.sampleTicks : 400);
        roomFactor = nonNeg(d.roomFactor, 2.0);
        presenceCapHours = Math.max(1.0, nonNeg(d.presenceCapHours, 48.0));
        structureHours = nonNeg(d.structureHours, 2.0);
        structureCap = Math.max(0, d.structureCap != null ? d.structureCap : 16);
        scanHalfHeight = Math.max(1, Math.min(32, d.scanHalfHeight != null ? d.scanHalfHeight : 8));
        clusterChunks = Math.max(0, Math.min(4, d.clusterChunks != null ? d.clusterChunks : 2));
        rememberScore = Math.max(0.1, nonNeg(d.rememberScore, 16.0));
        decayStartDays = nonNeg(d.decayStartDays, 1.0);
        // Both forget durations stay at least 0.01 days past decayStartDays so keep's divisor is
        // positive. For example, decayStartDays 1 with a configured 0.5 gives 1.01.
        forgetRecognizedDays = Math.max(decayStartDays + 0.01, nonNeg(d.forgetRecognizedDays, 5.0));
        forgetRememberedDays = Math.max(decayStartDays + 0.01, nonNeg(d.forgetRememberedDays, 2.0));
        matchBlocks = Math.max(16.0, nonNeg(d.matchBlocks, 64.0));
        scoutWatchMin = Math.max(4.0, nonNeg(d.scoutWatchMin, 16.0));
        scoutWatchMax = Math.max(scoutWatchMin, nonNeg(d.scoutWatchMax, 32.0));
        scoutWatchMinTicks = Math.max(1, d.scoutWatchMinTicks != null ? d.scoutWatchMinTicks : 400);
        scoutWatchMaxTicks = Math.max(scoutWatchMinTicks,
                d.scoutWatchMaxTicks != null ? d.scoutWatchMaxTicks : 800);
        scoutGoTimeoutTicks = Math.max(20, d.scoutGoTimeoutTicks != null ? d.scoutGoTimeoutTicks : 3600);
        scoutLeaveTicks = Math.max(20, d.scoutLeaveTicks != null ? d.scoutLeaveTicks : 600);
        scoutLeaveBlocks = Math.max(8, d.scoutLeaveBlocks != null ? d.scoutLeaveBlocks : 48);
        scoutSearchBlocks = Math.max(16.0, nonNeg(d.scoutSearchBlocks, 128.0));
        // Caps the minimum distance at scoutSearchBlocks instead of raising a maximum; a search
        // radius of 20 with the default 40 yields 20.
        scoutFromMinBlocks = Math.min(scoutSearchBlocks, nonNeg(d.scoutFromMinBlocks, 40.0));
        scoutIntervalMinDays = Math.max(0.01, nonNeg(d.scoutIntervalMinDays, 0.4));
        scoutIntervalMaxDays = Math.max(scoutIntervalMinDays, nonNeg(d.scoutIntervalMaxDays, 0.6));
        scoutQuietIntervalMinDays = Math.max(0.01, nonNeg(d.scoutQuietIntervalMinDays, 1.0));
        scoutQuietIntervalMaxDays = Math.max(scoutQuietIntervalMinDays,
                nonNeg(d.scoutQuietIntervalMaxDays, 2.0));
        scoutFirstDays = nonNeg(d.scoutFirstDays, 0.25);
        scoutRetryDays = Math.max(0.005, nonNeg(d.scoutRetryDays, 0.05));
        recognizeMinDays = nonNeg(d.recognizeMinDays, 1.0);
        recognizeMaxDays = Math.max(recognizeMinDays, nonNeg(d.recognizeMaxDays, 2.0));
        killAdvanceDays = nonNeg(d.killAdvanceDays, 0.5);
        scoutSpawnEnabled = d.scoutSpawnEnabled == null || d.scoutSpawnEnabled;
        scoutSpawnMinBlocks = Math.max(16.0, nonNeg(d.scoutSpawnMinBlocks, 64.0));
        scoutSpawnMaxBlocks = Math.max(scoutSpawnMinBlocks, nonNeg(d.scoutSpawnMaxBlocks, 96.0));
        // Limited to at most 180 degrees after nonNeg has removed negatives.
        scoutSpawnSpreadDeg = Math.min(180.0, nonNeg(d.scoutSpawnSpreadDeg, 30.0));
        scoutSpawnTries = Math.max(1, Math.min(32, d.scoutSpawnTries != null ? d.scoutSpawnTries : 8));
        scoutSpawnPlayerMinBlocks = nonNeg(d.scoutSpawnPlayerMinBlocks, 48.0);
        scoutSpawnCost = nonNeg(d.scoutSpawnCost, 300.0);
        marchArriveBlocks = Math.max(2.0, nonNeg(d.marchArriveBlocks, 10.0));
        marchTimeoutTicks = Math.max(20, d.marchTimeoutTicks != null ? d.marchTimeoutTicks : 6000);
        waveIntervalMinDays = Math.max(0.01, nonNeg(d.waveIntervalMinDays, 1.0));
        waveIntervalMaxDays = Math.max(waveIntervalMinDays, nonNeg(d.waveIntervalMaxDays, 2.0));
        // Waves are built after the interval fields but depend on none of them.
        waves = readWaves(d.waves);
        evolveBaseBlocks = Math.max(1.0, nonNeg(d.evolveBaseBlocks, 160.0));
        // Kept within 0..1 by nonNeg below and Math.min above.
        farNurserySkip = Math.min(1.0, nonNeg(d.farNurserySkip, 0.5));
        weakSectors = Math.max(4, Math.min(16, d.weakSectors != null ? d.weakSectors : 8));
        weakSamplesPerSector = Math.max(1, Math.min(64,
                d.weakSamplesPerSector != null ? d.weakSamplesPerSector : 12));
        weakRingMin = nonNeg(d.weakRingMin, 24.0);
        // Keeps at least one block between the ring bounds, so a minimum of 24 with a configured
        // maximum of 10 gives 25.
        weakRingMax = Math.max(weakRingMin + 1.0, nonNeg(d.weakRingMax, 64.0));
        weakDangerWeight = nonNeg(d.weakDangerWeight, 1.0);
        weakRefreshDays = Math.max(0.01, nonNeg(d.weakRefreshDays, 0.25));
        flankRadius = nonNeg(d.flankRadius, 40.0);
        flankArriveBlocks = Math.max(2.0, nonNeg(d.flankArriveBlocks, 8.0));
        // Kept within 0..1 like farNurserySkip.
        flankShare = Math.min(1.0, nonNeg(d.flankShare, 1.0));
    }

    /** json が null なら {@link #DEFAULT}。 */
    public static BaseMemoryTable fromJson(Json json) {
        // A null holder returns the shared DEFAULT, while any other holder builds a new table even
        // if all its fields are null.
        return json == null ? DEFAULT : new BaseMemoryTable(json);
    }

    /**
     * 記憶の残り率。経過日数が decayStartDays までは 1、そこから forgetDays で 0 になるまで
     * 直線で減る。
     */
    public double keep(double elapsedDays, double forgetDays) {
        // Up to and including decayStartDays nothing is lost.
        if (elapsedDays <= decayStartDays) {
            return 1.0;
        }
        // Linear decay: with decayStartDays 1 and forgetDays 5, elapsed 3 gives 1 - 2/4 = 0.5, and
        // elapsed 6 goes below zero and is clamped to 0. The 1.0e-6 floor keeps the divisor
        // positive when a caller passes forgetDays at or below decayStartDays.
        return Math.max(0.0, 1.0 - (elapsedDays - decayStartDays) / Math.max(1.0e-6, forgetDays - decayStartDays));
    }
}
