/*
 * Picks march targets for a swarm: from the origin it samples the biome every 16 blocks along
 * eight evenly spaced headings. A heading stops at the first unloaded chunk or at the first sample
 * outside the overgrown-like biomes, and the points just past those exits are returned nearest
 * first. overgrownAt supplies each sample and reports unloaded chunks as null; when no heading
 * finds an exit, a single fallback point in a per-group direction is returned.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 群れの行軍先探し: 8 方向に overgrown 帯を放射状に引き({@link #SAMPLE_STEP} 刻み、
 * marchRange 先まで)、抜けた境目の先を返す。1 本も抜けないときは
 * {@link #BLIND_MARCH} 以上先へ 1 方向に盲目行軍する。
 */
final class SwarmHeading {
    /**
     * Headings are 360 / 8 = 45 degrees apart, with dir 0 pointing along +x.
     */
    private static final int DIRECTIONS = 8;
    private static final double SAMPLE_STEP = 16.0;
    /** overgrown 帯の抜け先が見つからないときの最短の盲目行軍距離 */
    private static final double BLIND_MARCH = 96.0;

    /**
     * 抜け先の候補列(近い順)。
     *
     * @return 抜け先の座標(境目から marchMargin 先)。空にはならない
     */
    static List<Vec3> exits(ServerLevel level, Vec3 origin, UUID groupId, SwarmTable table) {
        double maxRange = table.marchRange();
        double margin = table.marchMargin();
        // distances stays -1 for headings without an exit; only indices listed in open are read
        // later.
        double[] distances = new double[DIRECTIONS];
        List<Integer> open = new ArrayList<>(DIRECTIONS);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // A non-positive marchRange skips sampling, which always leads to the blind fallback.
        if (maxRange > 0.0) {
            for (int dir = 0; dir < DIRECTIONS; dir++) {
                double angle = dir * (Math.PI * 2.0 / DIRECTIONS);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                distances[dir] = -1.0;
                // Samples run from 16 up to and including maxRange, e.g. 64 gives checks at 16,
                // 32, 48 and 64, all at the origin's height.
                for (double d = SAMPLE_STEP; d <= maxRange; d += SAMPLE_STEP) {
                    pos.set(
                            Mth.floor(origin.x + cos * d),
                            Mth.floor(origin.y),
                            Mth.floor(origin.z + sin * d));
                    Boolean result = overgrownAt(level, pos);
                    if (result == null) {
                        break; // 未ロード帯に入った — この方向はここまで(生成を誘発しない)
                    }
                    if (!result) {
                        distances[dir] = d; // 抜け先(まだ overgrown でない)
                        open.add(dir);
                        break;
                    }
                }
            }
        }
        // Exit headings are ordered by the distance of their first non-overgrown sample.
        open.sort((a, b) -> Double.compare(distances[a], distances[b]));
        List<Vec3> exits = new ArrayList<>(open.size() + 1);
        for (int dir : open) {
            double angle = dir * (Math.PI * 2.0 / DIRECTIONS);
            // Each point lies marchMargin beyond the exit sample, e.g. an exit at 32 with margin 8
            // gives a point 40 blocks out.
            double reach = distances[dir] + margin;
            exits.add(new Vec3(origin.x + Math.cos(angle) * reach, origin.y,
                    origin.z + Math.sin(angle) * reach));
        }
        if (exits.isEmpty()) {
            // 1 本も抜けない: 群れ固有の角度へ盲目行軍(群れどうしの向きを散らす)
            double angle = Math.floorMod(groupId.hashCode(), 360) * Mth.DEG_TO_RAD;
            double reach = Math.max(maxRange, BLIND_MARCH) + margin;
            exits.add(new Vec3(origin.x + Math.cos(angle) * reach, origin.y,
                    origin.z + Math.sin(angle) * reach));
        }
        return List.copyOf(exits);
    }

    /**
     * overgrown-like 帯か。null はチャンクが読み込まれていない(未知)
     */
    @Nullable
    static Boolean overgrownAt(ServerLevel level, BlockPos pos) {
        // getChunkNow does not load or generate the chunk, so null here means unknown rather than
        // outside the band.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return null;
        }
        // y is clamped into the build height before conversion to quart coordinates (block >> 2),
        // so origins above or below the world still read a valid biome cell.
        Holder<Biome> biome = chunk.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(Mth.clamp(pos.getY(), level.getMinBuildHeight(),
                        level.getMaxBuildHeight() - 1)),
                QuartPos.fromBlock(pos.getZ()));
        return ModBiomes.isOvergrownLike(biome);
    }

    private SwarmHeading() {}
}
