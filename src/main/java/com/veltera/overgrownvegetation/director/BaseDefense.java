/*
 * Scores each angular sector of a ring around a base and picks the lowest-scoring sector as the
 * base's weak side. measure samples surface block light at points spread over each sector's arc
 * and radius, and averages it into 0..1. It then adds a fixed weight for each recorded danger
 * chunk that lies in that sector within 1.5 times the outer ring radius. weakest takes the
 * smallest non-NaN score, and describe formats the array for display. angleOf and sectorOf use the
 * same convention, with sector s centred on angle 2πs/sectors.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 拠点ごとの弱点セクタ解析。
 * 拠点周囲のリング帯をセクタに分けて地表の光量とキルメモリの危険チャンクを計測し、
 * 値が最も小さい方向を弱点とする。
 */
public final class BaseDefense {
    private BaseDefense() {}

    /** セクタ i の中心方角（ラジアン） */
    public static double angleOf(int sector, int sectors) {
        // Example: with 8 sectors, sector 2 is centred on π/2.
        return 2 * Math.PI * sector / sectors;
    }

    /** 各セクタの防御値（地表の光量平均＋危険チャンクの重み）。読み込み済みのサンプルが無いセクタは NaN */
    public static double[] measure(ServerLevel level, BaseMemory.Base base, double today) {
        BaseMemoryTable t = DesignData.director().base;
        int sectors = t.weakSectors;
        double[] out = new double[sectors];
        List<KillMemory.Danger> danger = KillMemory.get(level.m_7654_()).dangers(today);
        for (int s = 0; s < sectors; s++) {
            double light = 0;
            int samples = 0;
            for (int q = 0; q < t.weakSamplesPerSector; q++) {
                // セクタ幅内をサンプル列で走査（リング上もずらして全域を見る）
                double f = (q + 0.5) / t.weakSamplesPerSector;
                double ang = angleOf(s, sectors) + (f - 0.5) * (2 * Math.PI / sectors);
                // The angle offset f runs evenly across the sector: with 4 samples it is 0.125,
                // 0.375, 0.625 and 0.875 of the width. The radial slot uses (q*7)%n, so slots are
                // not taken in the same order as the angles; for n=4, q=0..3 gives slots 0, 3, 2,
                // 1.
                double r = t.weakRingMin + (t.weakRingMax - t.weakRingMin)
                        * ((q * 7) % t.weakSamplesPerSector + 0.5) / t.weakSamplesPerSector;
                int x = (int) Math.floor(base.centerX() + Math.cos(ang) * r);
                int z = (int) Math.floor(base.centerZ() + Math.sin(ang) * r);
                // Points in unloaded chunks are skipped without counting as samples, so sampling
                // never needs a chunk that is not already present.
                if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos p = new BlockPos(x, y, z);
                // Dividing by 15 keeps each sample, and so the sector average, within 0..1 before
                // any danger weight is added.
                light += Math.max(level.m_45517_(LightLayer.BLOCK, p), level.m_45517_(LightLayer.BLOCK, p.m_7494_())) / 15.0;
                samples++;
            }
            // NaN marks the sector as unmeasured; weakest skips it and describe prints "?" for it.
            if (samples == 0) { out[s] = Double.NaN; continue; }
            light /= samples;
            // リング外径の2.25倍（距離の二乗比）以内・同方角の危険チャンクごとに重みを加算
            double dangerHere = 0;
            for (KillMemory.Danger dg : danger) {
                double dx = dg.x() - base.centerX(), dz = dg.z() - base.centerZ();
                // Example: with weakRingMax 48, danger chunks count out to 72 blocks from the
                // centre.
                if (dx * dx + dz * dz > t.weakRingMax * t.weakRingMax * 2.25) continue;
                // atan2(dz, dx) matches the cos→x, sin→z mapping used for the samples, so a danger
                // chunk lands in the sector whose ground it lies on.
                if (sectorOf(Math.atan2(dz, dx), sectors) == s) dangerHere += t.weakDangerWeight;
            }
            out[s] = light + dangerHere;
        }
        return out;
    }

    /** 方角→セクタ（0〜sectors-1。東=0 から南回り） */
    public static int sectorOf(double angleRad, int sectors) {
        double twoPi = 2 * Math.PI;
        double step = twoPi / sectors;
        // The half-step shift centres each sector on angleOf. Example with 8 sectors (step
        // ≈0.785): an angle of −0.1 gives a ≈ 0.293, which is sector 0. An angle of 0.5 gives a ≈
        // 0.893, which is sector 1.
        double a = (angleRad + step / 2) % twoPi;
        if (a < 0) a += twoPi;
        // The final modulo folds a result of exactly 2π, which rounding can produce after the
        // negative correction, back to sector 0.
        return ((int) Math.floor(a / step)) % sectors;
    }

    /** 測定値の最小セクタを弱点として返す（計測不能なら -1） */
    public static int weakest(double[] defense) {
        int best = -1;
        for (int s = 0; s < defense.length; s++) {
            if (Double.isNaN(defense[s])) continue;
            // The 1e-9 margin lets near-ties keep the lower index. An empty array or one that is
            // all NaN returns −1.
            if (best < 0 || defense[s] < defense[best] - 1e-9) best = s;
        }
        return best;
    }

    /** 表示用の文字列（弱点セクタを強調） */
    public static String describe(double[] defense, int weak) {
        StringBuilder b = new StringBuilder();
        String[] caps = {"東", "南東", "南", "南西", "西", "北西", "北", "北東"};
        for (int s = 0; s < defense.length; s++) {
            if (s > 0) b.append("・");
            String cap = defense.length == 8 ? caps[s] : String.valueOf(s);
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
            b.append(cap).append(Double.isNaN(defense[s]) ? " ?" : String.format(Locale.ROOT, " %.2f", defense[s]));
            if (s == weak) b.append("(弱い)");
        }
        return b.toString();
    }
}
