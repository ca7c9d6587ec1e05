/*
 * Holds one base upkeep job: the kind of target, its site and position, a priority, and a list of
 * fixes, each with its own position, kind, block states, material cost and priority. device builds
 * a job with an empty fixes list, and repairCost sums the costs of whatever fixes the list holds.
 */
package com.veltera.overgrownvegetation.base.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** 拠点の維持作業 1 件分。 */
public final class UpkeepJob {
    /** なにを直す単位か。 */
    public enum Kind {
        TURRET,
        PURIFIER,
        FIX
    }

    public enum FixKind {
        RESTORE,
        REMOVE,
        REVERT,
        UNCOVER
    }

    /** 是正の 1 件。{@link #cost} 個の資材を使う。 */
    public record Fix(BlockPos pos, FixKind kind, BlockState state, BlockState expected, int cost, int priority) {}

    final Kind kind;
    final int siteId;
    final BlockPos pos;
    final int priority;
    final List<Fix> fixes;
    long notBefore;
    final long created;
    @Nullable UUID worker;

    UpkeepJob(Kind kind, int siteId, BlockPos pos, int priority, List<Fix> fixes, long created) {
        this.kind = kind;
        this.siteId = siteId;
        // Stores an immutable copy, so a mutable position passed in cannot change the job's
        // position later.
        this.pos = pos.immutable();
        this.priority = priority;
        // The list is kept as given rather than copied, and fixes() returns that same list.
        this.fixes = fixes;
        this.created = created;
    }

    /** 是正を持たない設備のジョブ。 */
    static UpkeepJob device(Kind kind, int siteId, BlockPos pos, int priority, long created) {
        // Each device job gets its own empty ArrayList rather than a shared one.
        return new UpkeepJob(kind, siteId, pos, priority, new ArrayList<>(), created);
    }

    public Kind kind() { return kind; }
    public BlockPos pos() { return pos; }
    public int priority() { return priority; }
    public List<Fix> fixes() { return fixes; }

    /** 是正すべてに要る資材の個数。 */
    public int repairCost() {
        int sum = 0;
        // Gives 0 when the job has no fixes, as with a job built by device.
        for (var fix : fixes) sum += fix.cost();
        return sum;
    }
}
