/*
 * Reports a position as fire-protected only in the Level.f_46428_ dimension, and only when
 * PhaseData finds a hive node within RADIUS horizontally.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * 巣のノードから水平 {@link #RADIUS} 以内のオーバーワールドの位置は火から守られる。
 */
public final class HiveFireGuard {

    private HiveFireGuard() {
    }

    /** 巣の見る半径(水平)。 */
    public static final double RADIUS = 512.0;

    public static boolean protects(ServerLevel level, BlockPos pos) {
        return level.m_46472_() == Level.f_46428_
                && PhaseData.get(level).hasHiveNodeWithinHorizontal(pos, RADIUS);
    }
}
