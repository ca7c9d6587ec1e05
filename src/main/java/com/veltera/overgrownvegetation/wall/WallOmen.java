/*
 * Runs the warning phase before a creeping wall advances: it puts out light blocks in a growing
 * wave from the wall's origin and plays a pulsing sound to nearby players. The constructor runs a
 * single breadth-first survey of passable cells. That survey records every light block with its
 * step distance and works out how far the wave must reach. Each later tick call turns elapsed time
 * into a wave radius and douses the recorded lights in order of distance.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 侵攻の予兆である。光を消し、人々に音で警告する。
 */
final class WallOmen {

    /**
     * Limits how many cells the survey may visit; the search stops once the distance map holds
     * 60,000 positions, even if cells are still queued.
     */
    private static final int SEARCH_CAP = 60_000;

    private final CreepingWall wall;
    private final long begin;

    /**
     * Light positions and their distances are stored in parallel lists, in the order the
     * breadth-first search reached them, so distances never decrease along the lists.
     */
    private final LongArrayList lights = new LongArrayList();
    private final IntArrayList lightDist = new IntArrayList();
    /**
     * Cursor into the light lists; entries before it have already been handled and are never
     * visited again.
     */
    private int nextLight;
    /**
     * Step distance the wave must cover by the end of the omen, at least 4.
     */
    private int playerDist;

    WallOmen(CreepingWall wall, long begin) {
        this.wall = wall;
        this.begin = begin;
        survey();
    }

    /**
     * Starts from the origin at distance 0 and only steps into loaded neighbours that the
     * classifier reports as PASS; the kinds map is handed to each of those classify calls.
     */
    private void survey() {
        ServerLevel level = wall.level;
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        Long2IntOpenHashMap kinds = new Long2IntOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        long root = wall.origin.m_121878_();
        dist.put(root, 0);
        queue.enqueue(root);

        LongArrayList playerCells = new LongArrayList();
        for (ServerPlayer p : level.m_6907_()) {
            playerCells.add(p.m_20183_().m_121878_());
            // Both the feet cell and the cell above it count as a player's cell, so the wave
            // reaches a player standing or in a two-high gap.
            playerCells.add(p.m_20183_().m_7494_().m_121878_());
        }
        int nearest = -1;
        int farthest = 0;

        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty() && dist.size() < SEARCH_CAP) {
            long key = queue.dequeueLong();
            int d = dist.get(key);
            farthest = Math.max(farthest, d);
            // Breadth-first order means the first player cell dequeued is the nearest one, so
            // later matches are ignored.
            if (nearest < 0 && playerCells.contains(key)) {
                nearest = d;
            }

            BlockPos pos = mutable.m_122188_(key);
            if (WallCells.isLight(level.m_8055_(pos))) {
                lights.add(key);
                lightDist.add(d);
            }

            for (Direction dir : Direction.values()) {
                mutable.m_122188_(key).m_122173_(dir);
                long next = mutable.m_121878_();
                if (dist.containsKey(next)) {
                    continue;
                }
                if (!CreepingWall.loadedNow(level, mutable)) {
                    continue;
                }
                if (WallCells.classify(level, mutable, kinds) == WallCells.Kind.PASS) {
                    dist.put(next, d + 1);
                    queue.enqueue(next);
                }
            }
        }
        // If no player was reached, the wave spans the farthest cell surveyed instead; for example
        // a player found at distance 2 still gives 4.
        this.playerDist = Math.max(4, nearest >= 0 ? nearest : farthest);
    }

    void tick(long now) {
        ServerLevel level = wall.level;
        // Fraction of the omen elapsed, clamped to 1; the max guards against a zero omenTicks.
        // With omenTicks 100, playerDist 40 and 50 ticks gone, t is 0.5 and the wave reaches
        // distance 20.
        double t = Math.min(1.0, (double) (now - begin) / Math.max(1, WallTuning.omenTicks));
        double waveDistance = t * playerDist;

        // Because distances are sorted, the loop stops at the first light beyond the wave and
        // resumes there next tick.
        while (nextLight < lights.size() && lightDist.getInt(nextLight) <= waveDistance) {
            // The cursor advances before the loaded check, so a light in an unloaded chunk is
            // skipped for good.
            BlockPos pos = BlockPos.m_122022_(lights.getLong(nextLight++));
            if (!CreepingWall.loadedNow(level, pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            // Rechecked because the block may have changed since the survey.
            if (WallCells.isLight(state)) {
                // Replaces the light with the block form of its fluid state, so a waterlogged
                // light leaves water and a dry one leaves air.
                BlockState doused = state.m_60819_().m_76188_();
                // Flags 18 send the change to clients while skipping neighbour shape updates, and
                // the suppressor wraps the change.
                CorruptionDropSuppressor.run(() -> level.m_7731_(pos, doused, 18));
            }
        }

        // Pulses once every 20 ticks counted from begin, so tick must run every game tick or
        // pulses are missed.
        if ((now - begin) % 20L == 0L) {
            // Volume rises from 0.5 to 2.0 as t goes from 0 to 1; at t 0.5 it is 1.25.
            float volume = (float) (0.5 + 1.5 * t);
            for (ServerPlayer p : level.m_6907_()) {
                Vec3 toOrigin = Vec3.m_82512_(wall.origin).m_82546_(p.m_20182_());
                // Players more than 128 blocks from the origin hear nothing.
                if (toOrigin.m_82556_() > 128.0 * 128.0) {
                    continue;
                }
                // Within 10 blocks the sound plays at the origin; farther away it plays 10 blocks
                // from the player toward the origin, so it carries direction without falling off
                // with distance.
                Vec3 at = toOrigin.m_82556_() < 100.0
                        ? Vec3.m_82512_(wall.origin)
                        : p.m_20182_().m_82549_(toOrigin.m_82541_().m_82490_(10.0));
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        SoundEvents.f_215780_, SoundSource.HOSTILE, volume, 0.5f);
            }
        }
    }
}
