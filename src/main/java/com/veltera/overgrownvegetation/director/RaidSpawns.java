/*
 * Searches random points in a cone around a centre for a surface block where a raid mob can stand
 * unseen by players, then creates and adds such a mob there. findHiddenSpot tallies the reason for
 * each failed try in the shared, never-reset lastMisses array; spawnPlantAttacker builds the mob
 * through EnemySpawns with the EVENT spawn type.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.spawn.EnemySpawns;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;

/** 襲撃部隊の出現場所さがしと出現。 */
public final class RaidSpawns {

    private RaidSpawns() {}

    /** {@link #findHiddenSpot} の失敗の累計。{0=未ロード, 1=足場なし/液体, 2=プレイヤーに見える} */
    public static final long[] lastMisses = new long[3];

    /**
     * (cx, cz) から aim 方向 ±coneHalf 度、near〜far の距離で、足場があり液体がなく、
     * プレイヤーに見られない地表の位置を tries 回まで探す。
     */
    @Nullable
    public static BlockPos findHiddenSpot(
            ServerLevel level, double cx, double cz, double aim,
            double coneHalf, double near, double far, double seenDist, int tries, RandomSource rand) {
        // Each try draws a fresh angle and distance, and tries of zero or less return null at
        // once. aim is in radians and coneHalf in degrees: with coneHalf 30, a draw of 0.75 turns
        // by (0.75 × 2 − 1) × 30 = 15 degrees.
        for (int i = 0; i < tries; i++) {
            double angle = aim + Math.toRadians((rand.m_188500_() * 2 - 1) * coneHalf);
            double dist = near + rand.m_188500_() * (far - near);
            int bx = Mth.m_14107_(cx + Math.cos(angle) * dist);
            int bz = Mth.m_14107_(cz + Math.sin(angle) * dist);
            // Only the column's x and z matter for this loaded check; height is read afterwards.
            if (!level.m_143340_(new BlockPos(bx, 0, bz))) {
                lastMisses[0]++;
                continue;
            }
            // The height comes from a heightmap that leaves out leaves, so spots are not placed on
            // top of tree canopies.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            BlockPos air = new BlockPos(bx, y, bz);
            if (!(level.m_8055_(air.m_7495_()).m_60783_(level, air.m_7495_(), Direction.UP)
                    && level.m_6425_(air).m_76178_() && level.m_6425_(air.m_7495_()).m_76178_())) {
                lastMisses[1]++;
                continue;
            }
            // A spot seen within seenDist is discarded rather than returned, and the loop goes on
            // until tries run out.
            if (!BaseWatch.seenByPlayer(level, air, seenDist)) return air;
            lastMisses[2]++;
        }
        return null;
    }

    /** 襲撃部隊を1体作って世界に加える。作れなければ null。 */
    @Nullable
    public static Mob spawnPlantAttacker(ServerLevel level, BlockPos pos,
                                         EntityType<?> type, RandomSource rand) {
        Mob mob = EnemySpawns.create(level, type, pos, MobSpawnType.EVENT, rand);
        if (mob == null) return null;
        level.m_7967_(mob);
        return mob;
    }
}
