/*
 * Starts one fissure event. After the difficulty-setting check, it draws a random length and width
 * within the configured ranges. It then takes the given centre or samples one far from players,
 * and derives the floor Y from the two sizes. Next it force-marks the chunks the fissure will
 * cover, and finally hands the filled record to the level's EarthquakeData. pickEpicenter runs
 * only when no origin is given, and randRange and frac sort the config bounds first, so a minimum
 * set above its maximum still gives a valid range.
 */
package com.veltera.overgrownvegetation.quake;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.raid.RaidChunkLoader;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * 地割れ演出を開始する。
 *
 * <p>長さ・幅は毎回ランダムで、いずれも設定の範囲から決める。深さ(底のY)は長さ・幅を
 * それぞれの設定範囲で 0..1 に正規化した平均から、設定の下限〜上限へ線形補間する。
 * 発生地点は指定が無ければプレイヤー周りの候補から「最も近いプレイヤーから最も離れた地点」を選ぶ。
 * 亀裂の足跡にかかるチャンクは生成せずに強制読込し
 * {@code EarthquakeData.ActiveQuake.forcedChunks} へ記録する。
 */
public final class EarthquakeEvent {

    /** 発生場所の候補サンプル数。 */
    private static final int DIRECTION_SAMPLES = 64;

    private EarthquakeEvent() {}

    /** 第1段階へ移行した瞬間に呼ばれ、発生地点を自動選定して地割れを起こす。 */
    public static void onEnterPhase1(ServerLevel level) {
        // The boolean result is discarded, so a skipped event is silent apart from the log line
        // trigger writes when no player exists.
        trigger(level, null);
    }

    /**
     * 地割れ演出を発生させる。地割れ無効時、または発生地点を決められない(プレイヤー不在)
     * 場合は false。
     *
     * @param origin 中心位置。{@code null} の場合はプレイヤーから離れた位置を自動選定する
     */
    public static boolean trigger(ServerLevel level, @Nullable BlockPos origin) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        // This returns before any random draw, so a disabled setting leaves the level's random
        // sequence untouched.
        if (!WorldDifficultyData.on(level.m_7654_(), DifficultySetting.QUAKE)) return false;

        RandomSource r = level.f_46441_;
        int lenMin = cfg.quakeFissureMinLength.get();
        int lenMax = cfg.quakeFissureMaxLength.get();
        int widthMin = cfg.quakeFissureMinWidth.get();
        int widthMax = cfg.quakeFissureMaxWidth.get();

        // 長さと幅を設定範囲から決める(自動選定時の足跡半径にも使うので先に決める)。
        int length = randRange(r, lenMin, lenMax);
        int width = randRange(r, widthMin, widthMax);

        // 中心: 指定があればその位置、なければプレイヤーから離れた地点を1つ選ぶ。
        int footprintRadius = length / 2 + 24;
        // A given origin is shifted to the block centre, so origin (10, 64, -3) becomes x 10.5, z
        // -3.5.
        double[] pick = origin != null
                ? new double[] { origin.m_123341_() + 0.5, origin.m_123343_() + 0.5 }
                : pickEpicenter(level, r, footprintRadius);
        // Only the automatic pick can be null, and only when the level has no players.
        if (pick == null) {
            OvergrownVegetation.LOGGER.info("地割れ演出: 発生地点を決められなかった(プレイヤー不在)。");
            return false;
        }

        EarthquakeData.ActiveQuake q = new EarthquakeData.ActiveQuake();
        q.id = r.m_188505_();
        q.ex = pick[0];
        q.ez = pick[1];
        q.ey = Integer.MIN_VALUE; // 未設定
        q.yaw = r.m_188501_() * (float) (Math.PI * 2);
        q.length = length;
        q.width = width;
        // 底の深さは長さ・幅の正規化の平均で決まり、大きいほど深い
        // (各々の設定範囲で0..1へ写し、下限〜上限へ線形補間)。
        double scale = 0.5 * frac(q.length, lenMin, lenMax) + 0.5 * frac(q.width, widthMin, widthMax);
        q.floorY = (int) Math.round(Mth.m_14139_(scale,
                cfg.quakeFissureMinFloorY.get(), cfg.quakeFissureMaxFloorY.get()));
        q.seed = r.m_188505_();
        q.startGameTime = -1L; // 未始動
        // 亀裂の足跡にかかるチャンクを生成せずに強制読込する。
        int span = EarthquakeData.carveSpan();
        // The fissure is built only to ask which chunks its footprint covers at the current carve
        // span; it is not stored.
        EarthquakeFissure probe = new EarthquakeFissure(level, q, span);
        // Only chunks that were not already forced are recorded, so releasing forcedChunks later
        // leaves chunks forced by anything else alone.
        q.forcedChunks = RaidChunkLoader.forceKeysWithoutLoading(level, probe.footprintChunks());

        EarthquakeData.get(level).begin(q);
        OvergrownVegetation.LOGGER.info("地割れ演出: 震央 ({}, {}) / 長さ {} / 幅 {}",
                Mth.m_14107_(q.ex), Mth.m_14107_(q.ez), q.length, q.width);
        return true;
    }

    /**
     * プレイヤー1人の周りのリング上の候補から、最も近いプレイヤーから最も離れた地点を選ぶ。
     * 戻り値は {x, z}、プレイヤーがいなければ null。
     */
    @Nullable
    private static double[] pickEpicenter(ServerLevel level, RandomSource r, int radius) {
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return null;

        // リングの内径は足跡半径と16以上、外径は内径+64以上。いずれも設定の距離範囲を反映する。
        int minR = Math.max(16, Math.max(radius,
                Math.min(OvergrownVegetationConfig.COMMON.quakeDistanceMin.get(),
                        OvergrownVegetationConfig.COMMON.quakeDistanceMax.get())));
        // With minR 100 and a larger distance of 300, maxR is 300; with minR 44 and distances 20
        // and 40, maxR becomes 108, so the ring is always at least 64 blocks wide.
        int maxR = Math.max(minR + 64, Math.max(
                OvergrownVegetationConfig.COMMON.quakeDistanceMin.get(),
                OvergrownVegetationConfig.COMMON.quakeDistanceMax.get()));

        // 中心にするプレイヤーを1人選び、その周りの候補の中で
        // 「最も近いプレイヤーからの距離」が最大になる地点を震央にする。
        ServerPlayer anchor = players.get(r.m_188503_(players.size()));

        // Starting at -1 means the first sample always wins, because squared distances are never
        // negative, so best is non-null whenever players exist.
        double bestScore = -1.0;
        double[] best = null;
        for (int i = 0; i < DIRECTION_SAMPLES; i++) {
            double angle = r.m_188500_() * Math.PI * 2;
            // The radius is drawn uniformly between minR and maxR, so candidates are not spread
            // evenly over the ring's area.
            double dist = minR + r.m_188500_() * (maxR - minR);
            double ex = anchor.m_20185_() + Math.cos(angle) * dist;
            double ez = anchor.m_20189_() + Math.sin(angle) * dist;
            double nearest = Double.MAX_VALUE;
            for (ServerPlayer p : players) {
                double dx = ex - p.m_20185_();
                double dz = ez - p.m_20189_();
                // Squared distances are compared directly; skipping the square root keeps the same
                // ordering.
                double d2 = dx * dx + dz * dz;
                if (d2 < nearest) nearest = d2;
            }
            // The strict comparison keeps the earlier sample on ties.
            if (nearest > bestScore) {
                bestScore = nearest;
                best = new double[] { ex, ez };
            }
        }
        return best;
    }

    /** [min,max] の整数範囲でランダムに決める(min/max どちらが大きくても正規化する)。 */
    private static int randRange(RandomSource r, int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // Example: bounds 10 and 4 give lo 4 and hi 10, and 4 plus a draw of 0..6 yields any value
        // from 4 to 10 inclusive.
        return lo + r.m_188503_(hi - lo + 1);
    }

    /** 値を [min,max] の範囲で 0..1 に正規化する。 */
    private static double frac(int value, int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // Equal bounds would divide by zero, so the midpoint 0.5 is used instead.
        if (hi == lo) return 0.5;
        // Clamping caps values outside the range, e.g. 50 within 20..40 becomes 1.0.
        return Mth.m_14008_((double) (value - lo) / (hi - lo), 0.0, 1.0);
    }

}
