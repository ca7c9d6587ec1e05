/*
 * Picks a raid origin by random sampling around the players in this level. Each of the 240 samples
 * picks a player, an angle and a distance, then searches down from the heightmap for solid,
 * liquid-free ground. A sample is rejected if it is unloaded, too close to any player, not an open
 * surface, in an overgrown-like biome, or covered by BaseRefuge. Among the samples that remain,
 * the one whose nearest player is farthest away wins. groundAt applies the same ground and surface
 * checks to a single column after loading its chunk.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.base.build.BaseRefuge;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * リードの発生地点を選ぶ。
 *
 * <p>プレイヤーの周囲からランダムに候補を取り、遺跡（{@code BaseRefuge}）の範囲内・繁茂系バイオーム・
 * 屋根の下や水中など空いた地表でない地点を除いたうえで、プレイヤーから最も遠い候補を採る。
 */
public final class RaidLocationPicker {

    /** 候補サンプル回数。 */
    private static final int SAMPLES = 240;

    /** プレイヤーから距離範囲内の、遺跡外の地表の地点を一つ選ぶ（見つからなければ null）。 */
    @Nullable
    public static BlockPos pick(ServerLevel level, int minDist, int maxDist) {
        // With no players there is no reference point, so null.
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return null;
        }
        // Bounds are normalized: reversed values are swapped, lo is at least 1 and hi is greater
        // than lo. For example, (0, 0) becomes lo 1, hi 2, and (64, 32) becomes lo 32, hi 64.
        int lo = Math.max(1, Math.min(minDist, maxDist));
        int hi = Math.max(lo + 1, Math.max(minDist, maxDist));

        RandomSource random = level.random;
        BlockPos best = null;
        double bestScore = -1.0D;
        for (int i = 0; i < SAMPLES; i++) {
            // ランダムなプレイヤーから、ランダムな方向・距離の地点を取る。
            ServerPlayer from = players.get(random.nextInt(players.size()));
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Distance is drawn from lo to hi inclusive.
            int dist = lo + random.nextInt(hi - lo + 1);
            int x = from.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
            int z = from.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
            // Unloaded columns are skipped rather than loaded.
            if (!level.hasChunkAt(new BlockPos(x, level.getMinBuildHeight(), z))) {
                continue;
            }

            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int groundY = descendToGround(level, x, top, z);
            if (groundY == Integer.MIN_VALUE) {
                continue;
            }
            BlockPos pos = new BlockPos(x, groundY, z);
            // どのプレイヤーにも近すぎる地点は除く。
            double playerDist = minDistanceSqToPlayers(pos, players);
            // Checked against every player, because another player may be nearer than the one
            // sampled from. The squared distance is three-dimensional, so height counts as well.
            if (playerDist < (double) lo * lo) {
                continue;
            }
            if (!isValidSurface(level, pos)) {
                continue;
            }
            var biome = level.getBiome(pos);
            if (ModBiomes.isOvergrownLike(biome)) {
                continue;
            }
            if (BaseRefuge.covers(level, x + 0.5D, z + 0.5D)) {
                continue;
            }
            // 最寄りプレイヤーから最も遠い候補を採る。
            double score = playerDist;
            // Strictly greater, so the first of equal scores is kept; best stays null if every
            // sample was rejected.
            if (score > bestScore) {
                bestScore = score;
                best = pos;
            }
        }
        return best;
    }

    /** (x,z) の地表の地点を返す。空いた地表でなければ null。 */
    @Nullable
    public static BlockPos groundAt(ServerLevel level, int x, int z) {
        // 高さを読む前にチャンクを読み込ませる。
        level.getChunk(x >> 4, z >> 4);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int groundY = descendToGround(level, x, top, z);
        if (groundY == Integer.MIN_VALUE) {
            return null;
        }
        BlockPos pos = new BlockPos(x, groundY, z);
        return isValidSurface(level, pos) ? pos : null;
    }

    /** {@code top} から下へ降り、直下が液体でない地面である最初の Y を返す。無ければ {@link Integer#MIN_VALUE}。 */
    private static int descendToGround(ServerLevel level, int x, int top, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The search goes at most 40 blocks below top, and no lower than minBuildHeight + 1 so
        // that y - 1 stays in the world. For example, top 70 gives floor 30.
        int floor = Math.max(level.getMinBuildHeight() + 1, top - DEFAULT_MAX_DESCEND);
        for (int y = top; y >= floor; y--) {
            cursor.set(x, y - 1, z);
            BlockState below = level.getBlockState(cursor);
            if (!isGround(below) || !level.getFluidState(cursor).isEmpty()) {
                continue;
            }
            return y; // 直下が地面。
        }
        return Integer.MIN_VALUE;
    }

    /** {@link #descendToGround} で降りる最大ブロック数。 */
    private static final int DEFAULT_MAX_DESCEND = 40;

    /** 地面とみなすブロックか（動きを遮り置き換え不可で、原木・葉・繁茂系の原木や葉ではない）。 */
    private static boolean isGround(BlockState state) {
        if (!state.blocksMotion() || state.canBeReplaced()) {
            return false;
        }
        // Tree blocks are not ground, so a canopy or trunk top is not taken as the surface.
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
            return false;
        }
        if (state.is(ModBlocks.OVERGROWN_LOG.get()) || state.is(ModBlocks.GIANT_OVERGROWN_LOG.get())
                || state.is(ModBlocks.OVERGROWN_LEAVES.get())) {
            return false;
        }
        return true;
    }

    /** 空いた地表か。直下が地面で、その上 3 ブロックに液体も当たり判定も無い。 */
    private static boolean isValidSurface(ServerLevel level, BlockPos ground) {
        // The three blocks checked are the ground position itself and the two above it.
        if (!isGround(level.getBlockState(ground.below()))) {
            return false;
        }
        for (int dy = 0; dy < 3; dy++) {
            BlockPos above = ground.above(dy);
            if (!level.getFluidState(above).isEmpty()) {
                return false; // 液体
            }
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return false; // 当たり判定のあるブロック
            }
        }
        return true;
    }

    private static double minDistanceSqToPlayers(BlockPos pos, List<ServerPlayer> players) {
        double min = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            // Measured to the block's centre.
            double d = player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    /**
     * Only static helpers, so no instances.
     */
    private RaidLocationPicker() {
    }
}
