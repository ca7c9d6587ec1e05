/*
 * Persists a bounded history of vine spans per level as one flat list of packed block positions,
 * two entries per span. add appends a span, drops the oldest spans beyond the cap and flags the
 * record for saving. near lets callers ask whether a new span would lie close to any stored one,
 * comparing three sample points per span. get fetches or creates the record through the level's
 * data storage.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Saved record of vine spans, stored as pairs of packed end positions.
 * Only the most recent spans are kept.
 */
public final class VineSpanRecord extends OvSavedData {
    private static final String ID = "overgrown_vegetation_vine_spans";
    /**
     * The cap counts spans, so the list holds up to 8192 longs.
     */
    private static final int MAX = 4096; // spans kept
    public static final Factory<VineSpanRecord> FACTORY =
            new Factory<>(VineSpanRecord::new, (nbt, provider) -> load(nbt), null);

    private final LongArrayList ends = new LongArrayList();

    private VineSpanRecord() {}

    private static VineSpanRecord load(CompoundTag nbt) {
        VineSpanRecord record = new VineSpanRecord();
        for (long end : nbt.m_128467_("ends")) {
            record.ends.add(end);
        }
        // An odd count would leave a half span, so the trailing unpaired entry is discarded and
        // the list always holds whole pairs.
        if ((record.ends.size() & 1) != 0) {
            record.ends.removeLong(record.ends.size() - 1);
        }
        return record;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider provider) {
        nbt.m_128388_("ends", ends.toLongArray());
        return nbt;
    }

    public static VineSpanRecord get(ServerLevel level) {
        return level.m_8895_().m_164861_(FACTORY.load(),
                FACTORY.constructor(), ID);
    }

    public void add(BlockPos from, BlockPos to) {
        ends.add(from.m_121878_());
        ends.add(to.m_121878_());
        // Oldest pairs sit at the front; adding the 4097th span makes 8194 entries, and the first
        // two are removed.
        while (ends.size() > MAX * 2) {
            ends.removeElements(0, 2);
        }
        m_77762_();
    }

    /** True when an end or midpoint of a stored span lies within `radius`
     *  on every axis of an end or midpoint of the given span */
    public boolean near(BlockPos lineA, BlockPos lineB, int radius) {
        // A radius of zero or less reports nothing nearby, even for a span identical to a stored
        // one.
        if (radius <= 0) {
            return false;
        }
        // The query span is sampled at its two ends and its midpoint, matched against the same
        // three samples of each stored span, so two long spans can cross without any pair of
        // samples being close.
        long[] pair = { lineA.m_121878_(), mid(lineA.m_121878_(), lineB.m_121878_()),
                lineB.m_121878_() };
        for (int index = 0; index + 1 < ends.size(); index += 2) {
            long end = ends.getLong(index);
            long far = ends.getLong(index + 1);
            for (long sample : new long[] { end, mid(end, far), far }) {
                for (long keep : pair) {
                    // Each axis is tested separately, making the region a cube: with radius 3, a
                    // stored midpoint (5,64,0) and a query end (7,66,2) differ by 2 on every axis
                    // and match.
                    if (Math.abs(BlockPos.m_121983_(keep)
                            - BlockPos.m_121983_(sample)) <= radius
                            && Math.abs(BlockPos.m_122015_(keep)
                            - BlockPos.m_122015_(sample)) <= radius
                            && Math.abs(BlockPos.m_122008_(keep)
                            - BlockPos.m_122008_(sample)) <= radius) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Packed end positions, two per span */
    public long[] ends() {
        return ends.toLongArray();
    }

    public int size() {
        return ends.size() / 2;
    }

    /**
     * Integer division truncates toward zero, so the midpoint of x=-3 and x=0 is -1 rather than
     * -2.
     */
    private static long mid(long aLine, long bLine) {
        return BlockPos.m_121882_(
                (BlockPos.m_121983_(aLine) + BlockPos.m_121983_(bLine)) / 2,
                (BlockPos.m_122008_(aLine) + BlockPos.m_122008_(bLine)) / 2,
                (BlockPos.m_122015_(aLine) + BlockPos.m_122015_(bLine)) / 2);
    }
}
