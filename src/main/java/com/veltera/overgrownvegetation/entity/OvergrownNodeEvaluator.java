package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.entity.forest.ForestMap;

import java.util.IdentityHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * WalkNodeEvaluator that refuses climbs the body cannot make: a rise to a higher neighbour is kept
 * only when the space above the pivot that the body sweeps through while rising to the neighbour's
 * floor is free of collisions. Long-bodied mobs additionally pay clearance and turn costs.
 */
public class OvergrownNodeEvaluator extends WalkNodeEvaluator {


    /**
     * Shared scratch position for floor lookups; each use reads it at once, so one instance serves
     * both the pivot and each neighbour.
     */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
    // small per-call memo of rise answers, keyed by landing floor
    private final double[] riseFloors = new double[8];
    /**
     * Parallel to riseFloors: riseAnswers[i] is the fit result for riseFloors[i], and only the
     * first riseCount entries are valid.
     */
    private final boolean[] riseAnswers = new boolean[8];
    private int riseCount;
    /** Per-request body size overriding the mob's own dimensions; null uses the mob's. */
    @Nullable private InvaderNavigation.Envelope requestEnvelope;
    private boolean requestWaterCrossing;
    /**
     * Kept apart from requestEnvelope because an active request may carry a null envelope, meaning
     * the mob's own size.
     */
    private boolean requestActive;
    private double riseHalfWidth;
    private double riseHeight;
    private double riseCenterOffset;

    /** Binds a body envelope and water-crossing flag for the following path searches. */
    void beginRequest(@Nullable InvaderNavigation.Envelope envelope, boolean waterCrossing) {
        // Must run before m_6028_ prepares the search, since m_6028_ reads requestEnvelope to size
        // the body.
        this.requestEnvelope = envelope;
        this.requestWaterCrossing = waterCrossing;
        this.requestActive = true;
    }

    /**
     * Clears the request, then also runs m_6802_ (which empties baseMalus) when the evaluator is
     * still prepared.
     */
    void endRequest() {
        this.requestEnvelope = null;
        this.requestWaterCrossing = false;
        this.requestActive = false;
        // drop the per-search state if the evaluator is still prepared
        if (this.f_77313_ != null) m_6802_();
    }

    @Nullable
    InvaderNavigation.Envelope requestEnvelope() { return requestEnvelope; }

    boolean requestWaterCrossing() { return requestWaterCrossing; }

    boolean hasRequest() { return requestActive; }

    @Override
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        super.m_6028_(region, mob);
        // An envelope replaces the entity size fields. For example, height 1.8 gives f_77316_ =
        // floor(2.8) = 2, and blockWidth fills both f_77315_ and f_77317_.
        InvaderNavigation.Envelope envelope = this.requestEnvelope;
        if (envelope != null) {
            int blockWidth = Mth.m_14143_(envelope.width() + 1.0F);
            this.f_77315_ = blockWidth;
            this.f_77317_ = blockWidth;
            this.f_77316_ = Mth.m_14143_(envelope.height() + 1.0F);
            this.riseHalfWidth = envelope.width() / 2.0;
            this.riseHeight = envelope.height();
            this.riseCenterOffset = blockWidth * 0.5;
        } else {
            this.riseHalfWidth = mob.m_20205_() / 2.0;
            this.riseHeight = mob.m_20206_();
            // The corridor centre sits half the rounded footprint in from the node corner. Width
            // 0.6 gives floor(1.6) * 0.5 = 0.5, the block centre; width 1.4 gives floor(2.4) * 0.5
            // = 1.0.
            this.riseCenterOffset = Mth.m_14143_(mob.m_20205_() + 1.0F) * 0.5;
        }
    }

    /** Path costs for long-bodied mobs. */
    public record LongBody (
        float clearWant,   // desired clearance from the forest map
        float clearCost,   // malus per block of clearance short of clearWant
        float turnCost,    // malus scale once a turn exceeds ~45 degrees off the current heading
        float tightClear   // below this clearance the turn malus is doubled
    ) {}

    /**
     * While this is null, addLongBodyCost returns at once and neighbour costs stay as the
     * superclass set them.
     */
    @Nullable private LongBody longBody;

    public @Nullable LongBody longBody() { return longBody; }

    /** Each node's cost malus before long-body costs, so re-visited nodes are not charged twice. */
    private final IdentityHashMap<Node, Float> baseMalus = new IdentityHashMap<>();
    /** Dev timing of addLongBodyCost (ov.devbridge). */
    public static volatile long longBodyNanos;
    /**
     * Both counters advance only when DEV is set.
     */
    public static volatile long longBodyCalls;

    public void setLongBody(@Nullable LongBody body) { this.longBody = body; }

    private final BlockPos.MutableBlockPos leafScratch = new BlockPos.MutableBlockPos();

    // clearance field, fetched lazily from the server level
    @Nullable private ForestMap forestMap;

    /** Overgrown leaves count as leaves instead of a blocked cell. */
    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        // Only cells the superclass marks BLOCKED are rechecked, so every other type passes
        // through unchanged.
        BlockPathTypes modded = super.m_8086_(level, x, y, z);
        if (modded == BlockPathTypes.BLOCKED) {
            if (level.m_8055_(leafScratch.m_122178_(x, y, z)).m_60734_() instanceof OvergrownLeavesBlock) {
                return BlockPathTypes.LEAVES;
            }
        }
        return modded;
    }

    // also drops the base-cost snapshots of the finished search
    @Override
    public void m_6802_() {
        // baseMalus is keyed by Node identity and must not outlive the search whose nodes it
        // holds.
        super.m_6802_();
        this.baseMalus.clear();
    }

    /**
     * Read once, when the class loads.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");

    // adds a clearance malus (short of clearWant) and a turn malus (beyond 45 degrees) to each neighbour
    private void addLongBodyCost(Node[] neighbors, int count, Node pivot) {
        LongBody body = this.longBody;
        // Long-body costs need the server-side forest map, so on any other level the costs are
        // left unchanged.
        if (body == null || !(this.f_77313_.m_9236_() instanceof ServerLevel level)) return;
        long start = DEV ? System.nanoTime() : 0L;
        if (this.forestMap == null) {
            this.forestMap = ForestMap.of(level);
        }
        ForestMap map = this.forestMap;
        // heading from two steps back (one near the start of the path)
        Node back = pivot.f_77278_ != null
            ? (pivot.f_77278_.f_77278_ != null ? pivot.f_77278_.f_77278_ : pivot.f_77278_)
            : null;
        // With no parent the heading is zero, so the first expansion pays no turn malus.
        double headX = back != null ? pivot.f_77271_ - back.f_77271_ : 0.0;
        double headZ = back != null ? pivot.f_77273_ - back.f_77273_ : 0.0;
        double headLength = Math.sqrt(headX * headX + headZ * headZ);
        int footprint = this.f_77315_;
        for (int i = 0; i < count; i++) {
            Node neighbor = neighbors[i];
            // The cost is recomputed from the first-seen base on each visit, so extra replaces the
            // earlier malus instead of adding to it.
            Float base = baseMalus.get(neighbor);
            if (base == null) {
                base = neighbor.f_77281_;
                baseMalus.put(neighbor, base);
            }
            // smallest known clearance under the body's footprint
            float minClear = Float.NaN;
            // Samples footprint x footprint columns from the node corner toward +x and +z. NaN
            // (unknown) cells are skipped; if all are NaN, neither the clearance malus nor the
            // tight doubling applies.
            for (int dz = 0; dz < footprint; dz++) {
                for (int dx = 0; dx < footprint; dx++) {
                    float clearance = map.clearance(neighbor.f_77271_ + dx, neighbor.f_77272_, neighbor.f_77273_ + dz);
                    if (!Float.isNaN(clearance) && (Float.isNaN(minClear) || clearance < minClear)) {
                        minClear = clearance;
                    }
                }
            }
            float extra = 0.0F;
            // Example: clearWant 3, minClear 1, clearCost 2 gives extra 4.
            if (!Float.isNaN(minClear) && minClear < body.clearWant()) {
                extra += (body.clearWant() - minClear) * body.clearCost();
            }
            if (headLength > 0.0) {
                double stepX = neighbor.f_77271_ - pivot.f_77271_;
                double stepZ = neighbor.f_77273_ - pivot.f_77273_;
                double stepLength = Math.sqrt(stepX * stepX + stepZ * stepZ);
                if (stepLength > 0.0) {
                    // The cosine is clamped to [-1, 1] because rounding can push it just outside,
                    // and acos would then return NaN.
                    double angle = Math.toDegrees(Math.acos(Math.max(-1.0,
                        Math.min(1.0, (headX * stepX + headZ * stepZ) / (headLength * stepLength)))));
                    // The 45.5 threshold keeps a diagonal step (exactly 45°, up to rounding) free,
                    // while the malus is still measured from 45. A 90° turn costs turnCost; a full
                    // reversal costs twice that, doubled again under tightClear.
                    if (angle > 45.5) {
                        float tightFactor = !Float.isNaN(minClear) && minClear < body.tightClear() ? 2.0F : 1.0F;
                        extra += (float) ((angle - 45.0) / 45.0) * body.turnCost() * tightFactor;
                    }
                }
            }
            neighbor.f_77281_ = base + extra;
        }
        if (DEV) {
            longBodyNanos += System.nanoTime() - start;
            longBodyCalls += 1L;
        }
    }

    // filters impossible climbs, then adds long-body costs to the kept neighbours
    @Override
    public int m_6065_(Node[] neighbors, Node pivot) {
        // Filtering runs first so that costs and baseMalus entries are made only for neighbours
        // that are kept.
        int count = getNeighborsRiseChecked(neighbors, pivot);
        addLongBodyCost(neighbors, count, pivot);
        return count;
    }

    private int getNeighborsRiseChecked(Node[] neighbors, Node pivot) {
        // The memo is reset per pivot because the rise corridor is centred on the pivot; answers
        // from another pivot do not apply.
        int count = super.m_6065_(neighbors, pivot);
        this.riseCount = 0;
        // the pivot's floor, looked up only once a rising neighbour needs it
        double sourceFloor = Double.NaN;
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Node neighbor = neighbors[i];
            // The pivot floor is looked up at most once, and only when some neighbour is higher.
            if (neighbor.f_77272_ > pivot.f_77272_ && Double.isNaN(sourceFloor)) {
                sourceFloor = m_142213_(this.scratch.m_122178_(pivot.f_77271_, pivot.f_77272_, pivot.f_77273_));
            }
            // Only higher neighbours are tested; level and lower ones are always kept.
            if (neighbor.f_77272_ > pivot.f_77272_ && !canRiseTo(pivot, sourceFloor, neighbor)) continue;
            // Compacts kept nodes to the front in place; slots from kept onward keep stale
            // entries.
            neighbors[kept++] = neighbor;
        }
        return kept;
    }

    /**
     * True when the body's box above the pivot, spanning from just above the pivot's floor to the
     * neighbour's floor plus the body height, collides with nothing.
     */
    private boolean canRiseTo(Node pivot, double sourceFloor, Node neighbor) {
        // With a fixed pivot, the floor alone fixes the box, so an equal floor reuses the earlier
        // answer.
        double floor = m_142213_(this.scratch.m_122178_(neighbor.f_77271_, neighbor.f_77272_, neighbor.f_77273_));
        for (int i = 0; i < this.riseCount; i++) {
            if (this.riseFloors[i] == floor) return this.riseAnswers[i];
        }
        double halfWidth = this.riseHalfWidth;
        // The top is lowered by 0.002 and the bottom raised by 0.001, so merely touching the floor
        // or a ceiling face does not count as a collision.
        double corridorTop = floor + this.riseHeight - 0.002;
        double corridorBottom = sourceFloor + 0.001;
        // A rise no taller than these margins leaves an empty box, which is treated as fitting.
        if (corridorTop <= corridorBottom) return true;
        double cx = pivot.f_77271_ + this.riseCenterOffset;
        double cz = pivot.f_77273_ + this.riseCenterOffset;
        AABB corridor = new AABB(cx - halfWidth, corridorBottom, cz - halfWidth,
            cx + halfWidth, corridorTop, cz + halfWidth);
        boolean fits = this.f_77312_.m_45756_(this.f_77313_, corridor);
        // At most 8 floors are memoized per pivot; further ones are still checked, just not
        // cached.
        if (this.riseCount < this.riseFloors.length) {
            this.riseFloors[this.riseCount] = floor;
            this.riseAnswers[this.riseCount] = fits;
            this.riseCount++;
        }
        return fits;
    }
}
