package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.purify.BurntLand;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Former spore-device state, now inert: every source query returns empty/zero.
 *  The API shape is kept so callers compile unchanged ({@code deltaAt} is 0).
 *  <p>Two consumers remain, both backed by {@link RingWards} stake fields:
 *  <ul>
 *  <li>{@link #protectsFromCorruption}: true inside a stake field.</li>
 *  <li>{@link #inhibits}(...,CORRUPTION): asks the ring wards whether they block.</li>
 *  </ul>
 *  {@link BurntLand} is consulted independently of the ring wards. */
public final class SporeDeviceData {
    /** What an inhibition query asks about. */
    public enum Inhibit { CORRUPTION, FERN_SPAWN, BIOME_CONVERSION }

    /** No sources exist anymore. @return always 0 */
    public static double deltaAt(ServerLevel level, ChunkPos pos) { return 0; }

    /** No sources exist anymore. @return always 0 */
    public static double purifierStrengthAt(ServerLevel level, BlockPos pos) { return 0; }

    /** The purifier effect lives on as the stake field. */
    public static boolean protectsFromCorruption(ServerLevel level, BlockPos pos) {
        // A position inside a stake field counts as protected; no other source contributes
        // anymore.
        return RingWards.inStakeField(level, pos);
    }

    /** True when the column is inhibited for the given kind. Burnt land inhibits
     *  every kind; otherwise corruption asks the ring wards, fern spawning the
     *  stake field, and biome conversion is never inhibited. */
    public static boolean inhibits(ServerLevel level, BlockPos pos, Inhibit kind) {
        // Burnt land is checked before the kind switch, so it inhibits every kind, including
        // BIOME_CONVERSION.
        if (BurntLand.isBurnt(level, pos)) return true;
        return switch (kind) {
            case CORRUPTION -> RingWards.blocks(level, pos);
            case FERN_SPAWN -> RingWards.inStakeField(level, pos);
            case BIOME_CONVERSION -> false;
        };
    }

    /** Whole-chunk form: only a burnt overworld chunk is inhibited, whatever the kind. */
    public static boolean inhibits(ServerLevel level, ChunkPos pos, Inhibit kind) {
        // The kind is ignored here. Any dimension other than the overworld is never inhibited, and
        // the burnt lookup runs only for overworld chunks.
        return level.m_46472_() == Level.f_46428_
                && BurntLand.isBurntKey(level.m_7654_(), pos.m_45588_());
    }

    /** Whole-chunk pre-check: a burnt overworld chunk may hold inhibited blocks,
     *  and for corruption so may a chunk the ring wards could reach. */
    public static boolean mayInhibitBlocksIn(ServerLevel level, ChunkPos pos, Inhibit kind) {
        // This pre-check may return true for a chunk where no block is actually inhibited. In an
        // unburnt chunk, only CORRUPTION can pass, through the ring-ward reach test.
        if (level.m_46472_() == Level.f_46428_
                && BurntLand.isBurntKey(level.m_7654_(), pos.m_45588_())) return true;
        return kind == Inhibit.CORRUPTION
                && RingWards.mayBlockIn(level, pos);
    }

    /** The purifier's inside lives on as the stake field. */
    public static boolean insidePurifier(ServerLevel level, BlockPos pos) {
        return RingWards.inStakeField(level, pos);
    }

    /** Pre-check for {@link #insidePurifier} over a block rectangle: a stake may cover one of its chunks. */
    public static boolean purifierMayReach(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                if (RingWards.mayBlockIn(level, new ChunkPos(cx, cz))) return true;
            }
        }
        return false;
    }

    /** The inhibition at a column as a share: 1 where {@link #inhibits} holds, else 0. */
    public static double inhibitionAt(ServerLevel level, BlockPos pos, Inhibit kind) {
        return inhibits(level, pos, kind) ? 1.0 : 0.0;
    }

    /** No sources exist anymore. @return always empty */
    public static long[] activePurifiers(ServerLevel level) { return NONE; }

    /** No sources exist anymore. @return always empty */
    public static long[] activeDiffusers(ServerLevel level) { return NONE; }

    /** No ledger exists anymore. @return always false */
    public static boolean guardsChunkFromLedger(ServerLevel level, int cx, int cz) { return false; }

    /** No ledger exists anymore. @return always empty */
    public static long[] ledgerGuards(ServerLevel level) { return NONE; }

    /** No ledger exists anymore. @return always false */
    public static boolean guards(long[] sources, int chunkX, int chunkZ) { return false; }

    /**
     * Kept callable so callers still compile; there is no cache to clear.
     */
    public static void invalidateInhibitionAll() {
        /* nothing to invalidate — inhibition is computed live */
    }

    /* Test hooks: intentionally empty shims, there are no sources to isolate. */
    /** @return sentinel [NONE, NONE] */
    public static long[][] isolateForTests(ServerLevel level) {
        // Both slots share the same empty array; restoreForTests ignores whatever is passed back.
        return new long[][]{NONE, NONE};
    }

    public static void restoreForTests(ServerLevel level, long[][] saved) { /* no-op */ }

    /**
     * Shared zero-length array returned by every empty query; it has no elements a caller could
     * modify.
     */
    private static final long[] NONE = new long[0];

    private SporeDeviceData() {}
}
