/*
 * Turns JSON-bound settings for water and cave ambient sound into immutable records. Each nested
 * holder feeds a package-private static `of` factory on the matching record. That factory calls
 * AtmosphereLife.c once per field with three constants, the first of which equals the default
 * named in that field's doc comment. A null holder is replaced by a fresh empty one, so every
 * field then reaches AtmosphereLife.c as null. For min/max pairs the minimum is computed first and
 * the maximum is raised to it with Math.max, and range values are rounded to int.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 水辺と洞窟の環境音の設定。
 *
 * <p>載らない項目は {@link AtmosphereLife#c} 経由で範囲内の既定値に落ちる。
 */
public final class AtmosphereSound {

    /**
     * Private constructor: the class only groups the nested holder and record types and is never
     * instantiated.
     */
    private AtmosphereSound() {
    }

    // ==================== json ====================

    public static final class WaterSoundJson {
        /** 音量 (既定 0.5)。 */
        public Double volume;
        /** フェードイン (既定 0.6)。 */
        public Double fadeIn;
        /** フェードアウト (既定 0.8)。 */
        public Double fadeOut;
        /** 深さの上限 (blocks, 既定 24)。 */
        public Double depthFull;
        /** 深さに応じた音量 (既定 0.7)。 */
        public Double depthVolume;
        /** バニラ音に掛ける倍率 (既定 0.3)。 */
        public Double vanillaScale;
    }

    /**
     * Cave settings fall into drip, creak and hum groups, and every field is a boxed Double so
     * that an unset value can stay null until CaveSoundParams.of reads it.
     */
    public static final class CaveSoundJson {
        /** 最小の混合率 (既定 0.5)。 */
        public Double minMix;
        /** 滴下間隔 (min/max, 既定 5/40)。 */
        public Double dripIntervalMin;
        /**
         * Shares the doc comment above, and CaveSoundParams.of lifts the result to at least the
         * drip interval minimum.
         */
        public Double dripIntervalMax;
        /** 雨による滴下間隔の倍率 (既定 0.6)。 */
        public Double dripRainScale;
        /** 滴下音の距離 (min/max, blocks, 既定 4/20)。 */
        public Double dripDistanceMin;
        public Double dripDistanceMax;
        /** 滴下音の音量 (既定 0.4)。 */
        public Double dripVolume;
        /** 滴下音の範囲 (既定 24)。 */
        public Double dripRange;

        /** きしみ間隔 (min/max, 既定 30/90)。 */
        public Double creakIntervalMin;
        /**
         * Shares the doc comment above, and CaveSoundParams.of lifts the result to at least the
         * creak interval minimum.
         */
        public Double creakIntervalMax;
        /** きしみの距離 (min/max, blocks, 既定 20/40)。 */
        public Double creakDistanceMin;
        public Double creakDistanceMax;
        /** きしみの音量 (既定 0.5)。 */
        public Double creakVolume;
        /** きしみの範囲 (既定 64)。 */
        public Double creakRange;
        /** 根の周りの半径 (blocks, 既定 40)。 */
        public Double creakRootRadius;

        /** うなりの半径 (blocks, 既定 12)。 */
        public Double humRadius;
        /** うなりの音量 (既定 0.6)。 */
        public Double humVolume;
    }

    // ==================== 正規化後の値 ====================

    public record WaterSoundParams(
            float volume,
            float fadeIn, float fadeOut,
            float depthFull, float depthVolume,
            float vanillaScale) {

        /**
         * Builds the record from a possibly null holder, and a null argument is treated exactly
         * like a holder whose fields are all null.
         */
        static WaterSoundParams of(WaterSoundJson j) {
            WaterSoundJson d = j != null ? j : new WaterSoundJson();
            return new WaterSoundParams(
                    AtmosphereLife.c(d.volume, 0.5, 0.0, 1.0),
                    AtmosphereLife.c(d.fadeIn, 0.6, 0.05, 10.0),
                    AtmosphereLife.c(d.fadeOut, 0.8, 0.05, 10.0),
                    AtmosphereLife.c(d.depthFull, 24.0, 1.0, 128.0),
                    AtmosphereLife.c(d.depthVolume, 0.7, 0.0, 1.0),
                    AtmosphereLife.c(d.vanillaScale, 0.3, 0.0, 1.0));
        }
    }

    /**
     * Immutable cave values; the two range components are ints because of rounds their float
     * results, while every other component stays a float.
     */
    public record CaveSoundParams(
            float minMix,
            float dripIntervalMin, float dripIntervalMax,
            float dripRainScale,
            float dripDistanceMin, float dripDistanceMax,
            float dripVolume, int dripRange,
            float creakIntervalMin, float creakIntervalMax,
            float creakDistanceMin, float creakDistanceMax,
            float creakVolume, int creakRange,
            float creakRootRadius,
            float humRadius, float humVolume) {

        static CaveSoundParams of(CaveSoundJson j) {
            CaveSoundJson d = j != null ? j : new CaveSoundJson();
            // The four minimums are computed before the constructor call so each can be passed
            // both as its own component and as the floor of its matching maximum.
            float dripMin = AtmosphereLife.c(d.dripIntervalMin, 5.0, 1.0, 600.0);
            float dripDistMin = AtmosphereLife.c(d.dripDistanceMin, 4.0, 1.0, 64.0);
            float creakMin = AtmosphereLife.c(d.creakIntervalMin, 30.0, 5.0, 1200.0);
            float creakDistMin = AtmosphereLife.c(d.creakDistanceMin, 20.0, 2.0, 96.0);
            // Each Math.max(min, max) keeps min at or below max: if the drip interval maximum
            // comes out as 3 while dripMin is 5, the record gets 5 for both, and Math.round on a
            // float yields an int, so a drip range of 24.5 becomes 25.
            return new CaveSoundParams(
                    AtmosphereLife.c(d.minMix, 0.5, 0.0, 1.0),
                    dripMin,
                    Math.max(dripMin, AtmosphereLife.c(d.dripIntervalMax, 40.0, 1.0, 600.0)),
                    AtmosphereLife.c(d.dripRainScale, 0.6, 0.1, 2.0),
                    dripDistMin,
                    Math.max(dripDistMin, AtmosphereLife.c(d.dripDistanceMax, 20.0, 1.0, 64.0)),
                    AtmosphereLife.c(d.dripVolume, 0.4, 0.0, 1.0),
                    Math.round(AtmosphereLife.c(d.dripRange, 24.0, 4.0, 128.0)),
                    creakMin,
                    Math.max(creakMin, AtmosphereLife.c(d.creakIntervalMax, 90.0, 5.0, 1200.0)),
                    creakDistMin,
                    Math.max(creakDistMin, AtmosphereLife.c(d.creakDistanceMax, 40.0, 2.0, 96.0)),
                    AtmosphereLife.c(d.creakVolume, 0.5, 0.0, 1.0),
                    Math.round(AtmosphereLife.c(d.creakRange, 64.0, 4.0, 128.0)),
                    AtmosphereLife.c(d.creakRootRadius, 40.0, 0.0, 64.0),
                    AtmosphereLife.c(d.humRadius, 12.0, 2.0, 32.0),
                    AtmosphereLife.c(d.humVolume, 0.6, 0.0, 1.0));
        }
    }
}
