/*
 * Checks whether a body of the given half-width can walk in a straight line toward a target. It
 * samples every STEP blocks up to min(distance, cap), testing the centre and both side points at
 * each sample. Each point must find a standable level at, one above, or one below the current
 * level. The two sides may differ by at most one block, and the centre's level becomes the start
 * for the next sample. A level is standable when BODY_ROWS blocks are free of collision and liquid
 * above a solid block with no liquid.
 */
package com.veltera.overgrownvegetation.entity.runner;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 追跡時の直進判定。
 *
 * <p>始点から終点へ、体の幅を保ったまま 1 段の段差以内で歩いて進めるかを見る。</p>
 */
public final class ChaseSteer {

    /** 判定の刻み（block）。 */
    static final double STEP = 0.8;

    /** 体の高さ（ブロック数）。 */
    static final int BODY_ROWS = 3;

    private ChaseSteer() {}

    /**
     * from → to の水平移動が、体の幅のまま歩いて進めるか。
     *
     * @param halfWidth 体の半幅
     * @param cap       判定する距離の上限
     */
    public static boolean clear(Level level, Vec3 from, Vec3 to, double halfWidth, double cap) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Returns true when the two points are almost the same, without reading any blocks.
        if (len < 0.001) return true;   // ほぼ同じ位置
        double ux = dx / len, uz = dz / len;
        double px = -uz, pz = ux;       // 移動方向の直角
        // Distance beyond cap is never checked.
        double reach = Math.min(len, cap);

        // The 0.01 nudge pulls feet sitting just under a block edge up to that layer: y 63.995
        // floors to 64, not 63.
        int y = Mth.m_14107_(from.f_82480_ + 0.01);   // 踏んでいる層が始点
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Sampling starts at STEP, so the starting point is never tested, and a reach under 0.8
        // tests nothing and returns true. The 1e-6 tolerance keeps a sample that lands exactly on
        // reach from being lost to rounding. Example: reach 2.0 is sampled at 0.8 and 1.6.
        for (double s = STEP; s <= reach + 1.0E-6; s += STEP) {
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, midY = Integer.MIN_VALUE;
            // slot -1, 0 and 1 give the left edge, centre and right edge, each offset by halfWidth
            // across the direction of travel.
            for (int slot = -1; slot <= 1; slot++) {
                // 中央と左右の 3 点で立てる高さを見る。
                double cx = from.f_82479_ + ux * s + px * halfWidth * slot;
                double cz = from.f_82481_ + uz * s + pz * halfWidth * slot;
                int top = walkLevel(level, cursor, Mth.m_14107_(cx), y, Mth.m_14107_(cz));
                // Any point with no standable level blocks the whole path.
                if (top == Integer.MIN_VALUE) return false;
                if (top < minY) minY = top;
                if (top > maxY) maxY = top;
                if (slot == 0) midY = top;   // 次のステップの起点は中央
            }
            // 左右で 2 段以上違えば通れない。
            if (maxY - minY > 1) return false;
            // The next search starts from the centre's level, so the path can climb or drop one
            // block per 0.8-block step.
            y = midY;
        }
        return true;
    }

    /** (x,z) で同じ高さ・1 段上・1 段下の順に立てる高さを探す。無ければ {@link Integer#MIN_VALUE}。 */
    static int walkLevel(Level level, BlockPos.MutableBlockPos cursor, int x, int nextY, int z) {
        // The current level is tried first, so flat ground keeps its level even when a level one
        // up or down would also fit.
        if (standable(level, cursor, x, nextY, z)) return nextY;
        if (standable(level, cursor, x, nextY + 1, z)) return nextY + 1;   // 1 段上
        if (standable(level, cursor, x, nextY - 1, z)) return nextY - 1;   // 1 段下
        return Integer.MIN_VALUE;
    }

    /** 体の高さぶんが空いていて液体が無く、足元が液体の無い固体か。 */
    private static boolean standable(Level level, BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        for (int h = 0; h < BODY_ROWS; h++) {
            cursor.m_122178_(x, y + h, z);
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60812_(level, cursor).m_83281_() || !state.m_60819_().m_76178_()) return false;
        }
        // The ground block is the one directly under the lowest body row.
        cursor.m_122178_(x, y - 1, z);
        BlockState below = level.m_8055_(cursor);
        return !below.m_60812_(level, cursor).m_83281_() && below.m_60819_().m_76178_();
    }
}
