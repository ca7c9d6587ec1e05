/*
 * Pure helpers for creep. They compute which neighbors of a block are already covered as a bit
 * mask, whether a face shows a band, which of STAGES growth stages an elapsed time maps to, and a
 * position-derived pattern number. Cells lets callers probe raw coordinates without building
 * positions.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.CoverTable;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * 被覆の拡がり方の計算をまとめたやつ
 */
public final class CoverCreep {
    /* 被覆が拡がってくる向き（上からは来ない） */
    public static final Direction[] FROM = {
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /**
     * 拡がりの段数
     */
    public static final int STAGES = 8;
    public static final int VARIANTS = 3;

    private CoverCreep() {
    }

    @FunctionalInterface
    public interface Cells {
        boolean covered(int x, int y, int z);
    }

    /**
     * 被覆済みの隣の向きをビットマスクで返す（自身が被覆済みなら0）
     */
    public static int coveredSides(BlockPos pos, Predicate<BlockPos> covered) {
        return coveredSides(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                (x, y, z) -> covered.test(new BlockPos(x, y, z)));
    }

    public static int coveredSides(int x, int y, int z, Cells covered) {
        if (covered.covered(x, y, z)) {
            return 0;
        }
        int mask = 0;
        for (Direction side : FROM) {
            if (covered.covered(x + side.m_122429_(), y + side.m_122430_(), z + side.m_122431_())) {
                // Bits follow Direction ordinals, so with DOWN=0 through EAST=5 the mask fits in 6
                // bits and UP's bit stays clear. Example: cover below and to the north gives 1 | 4
                // = 5.
                mask |= 1 << side.ordinal();
            }
        }
        return mask;
    }

    /**
     * 拡がってくる向きに対して、その面に帯が出るか
     */
    public static boolean bandOnFace(Direction side, Direction dir) {
        return dir.m_122434_() != side.m_122434_();
    }

    /**
     * 経過tickから段 1〜{@link #STAGES} を返す（拡がり時間が0以下なら最終段）
     */
    public static int stage(long elapsed, CoverTable rules) {
        if (rules.creepSeconds() <= 0.0D) {
            return STAGES;
        }
        // Example: creepSeconds 10 is 200 ticks. Elapsed 50 gives 50/200*8 = 2, elapsed 51 gives
        // 2.04 rounded up to 3, and elapsed 0 or negative is lifted to stage 1.
        int stage = (int) Math.ceil(Math.max(0L, elapsed) / (rules.creepSeconds() * 20.0) * STAGES);
        return Math.max(1, Math.min(STAGES, stage));
    }

    /**
     * 位置から決まる模様番号 1〜{@link #VARIANTS}
     */
    public static int variant(int x, int y, int z) {
        int h = x * 0x27D4EB2D ^ y * 0x165667B1 ^ z * 0x9E3779B1;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        // floorMod keeps the result in 0..2 even when the mixed hash is negative, so adding 1
        // always yields 1..3.
        return 1 + Math.floorMod(h ^ (h >>> 12), VARIANTS);
    }
}
