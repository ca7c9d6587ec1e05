/*
 * Finds the overgrown chunk nearest a point by scanning every chunk in the level's PhaseData
 * ledger and measuring the horizontal distance to each chunk's 16-block square. distance returns
 * that gap, and away turns the offset from the nearest point on that square into a unit direction
 * out of the forest. Each call walks the whole ledger again.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.phase.PhaseData;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * 森の端: 台帳に載った過繁茂チャンクのうち、ある地点にいちばん近いものとその方角。
 * 距離は水平のみで、チャンクの正方形の内側なら 0。
 */
public final class ForestEdge {

    private final PhaseData data;

    private ForestEdge(PhaseData data) {
        this.data = data;
    }

    /** その世界の台帳から見た森の端。 */
    public static ForestEdge of(ServerLevel level) {
        return new ForestEdge(PhaseData.get(level));
    }

    /** 地点から森の端(いちばん近い過繁茂チャンク)までの水平距離。森が無ければ無限大、中なら 0。 */
    public double distance(Vec3 point) {
        double[] best = nearest(point);
        return best == null ? Double.POSITIVE_INFINITY : best[0];
    }

    /**
     * 森から地点へ向かう水平の単位ベクトル(森から離れる向き)。森が無いとき、または地点が森の中で
     * 向きが決まらないときは null。
     */
    @Nullable
    public Vec3 away(Vec3 point) {
        double[] best = nearest(point);
        // Inside a chunk both the distance and the offset are zero, so no direction can be given.
        if (best == null || best[0] <= 0.0) return null;
        double dx = point.f_82479_ - best[1];
        double dz = point.f_82481_ - best[2];
        double len = Math.sqrt(dx * dx + dz * dz);
        return len <= 0.0 ? null : new Vec3(dx / len, 0.0, dz / len);
    }

    /** [距離, 最寄りの x, 最寄りの z]。台帳が空なら null。 */
    @Nullable
    private double[] nearest(Vec3 point) {
        // best holds [distance, closest x, closest z]. The strict < keeps the first chunk found on
        // ties, and any tells an empty ledger apart from a distant forest.
        double[] best = {Double.POSITIVE_INFINITY, 0.0, 0.0};
        boolean[] any = {false};
        this.data.forEachOvergrownChunk(key -> {
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            double d = toChunk(point, cx, cz);
            if (d < best[0]) {
                best[0] = d;
                // The stored point is the query clamped into the chunk square, which is the
                // nearest spot on that square, not the chunk centre.
                best[1] = clamp(point.f_82479_, cx << 4, (cx << 4) + 16);
                best[2] = clamp(point.f_82481_, cz << 4, (cz << 4) + 16);
            }
            any[0] = true;
        });
        return any[0] ? best : null;
    }

    /** 地点からチャンク (cx, cz) の正方形までの水平距離。正方形の中なら 0。 */
    public static double toChunk(Vec3 point, int cx, int cz) {
        // For example, point (40, 5) and chunk (0, 0) clamp to (16, 5), giving dx 24, dz 0 and
        // distance 24. The +16 bound is inclusive, so x = 16 is 0 from both chunk 0 and chunk 1.
        double dx = point.f_82479_ - clamp(point.f_82479_, cx << 4, (cx << 4) + 16);
        double dz = point.f_82481_ - clamp(point.f_82481_, cz << 4, (cz << 4) + 16);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }
}
