package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.ecosystem.life.EcoGoals;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The Stenodictya nymph: a small {@link CrawlerCritter} that scurries between spots on leaf roofs.
 */
public class StenodictyaNymphEntity extends CrawlerCritter {
    public static final String ID = "stenodictya_nymph";

    /** Reference walk speed, see {@link #walkRange}. */
    public static final double WALK_REF = 0.035;

    static final float TURN_PER_TICK = 12f;
    static final double STROLL_SPEED = 0.5;

    public StenodictyaNymphEntity(EntityType<? extends StenodictyaNymphEntity> type, Level level) {
        super(type, level);
        xpReward = MobStats.xpReward(ID, 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected void m_8099_() {
        // Priority 0 lets floating pre-empt the scurry goal at priority 6.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(6, new CanopyScurryGoal(this));
        EcoGoals.register(this, f_21345_);
    }

    // ---- CrawlerCritter hooks ----

    @Override protected double walkRef() { return WALK_REF; }
    /**
     * A new array on each call: the minimum and maximum of the walk range.
     */
    @Override protected double[] walkRange() { return new double[]{0.4, 3.0}; }
    @Override protected float turnPerTick() { return TURN_PER_TICK; }
    @Override protected double strollSpeed() { return STROLL_SPEED; }
    @Override protected double bodyHalfLength() { return 0.55; }
    /**
     * Dash length, minimum and maximum in ticks.
     */
    @Override protected int[] dashTicks() { return new int[]{30, 80}; }
    /**
     * Pause length, minimum and maximum in ticks.
     */
    @Override protected int[] pauseTicks() { return new int[]{40, 140}; }

    /**
     * A spot for the canopy scurry: up to 10 random columns within {@link #CANOPY_REACH} of the given
     * position, accepted where the top surface is within {@link #CANOPY_DY} of it and rests on leaves.
     * Returns null if no attempt succeeds.
     */
    @Nullable
    public static Vec3 canopySpot(Level level, BlockPos from, RandomSource random) {
        for (int attempt = 0; attempt < 10; attempt++) {
            // The offset is uniform in -6..6, giving a 13 by 13 column square centred on from.
            int x = from.m_123341_() + random.m_188503_(2 * CANOPY_REACH + 1) - CANOPY_REACH;
            int z = from.m_123343_() + random.m_188503_(2 * CANOPY_REACH + 1) - CANOPY_REACH;
            // x >> 4 floors for negatives too, so x = -1 maps to chunk -1.
            if (!ChunkEdgeGuard.hasChunk(level, x >> 4, z >> 4)) { continue; } // skip unloaded chunks
            // MOTION_BLOCKING counts leaves, and the value is the first free y above the topmost
            // such block, so top - 1 is the surface block.
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // From y = 70, tops 68 through 72 are accepted.
            if (Math.abs(top - from.m_123342_()) > CANOPY_DY) { continue; } // too far up or down
            BlockState below = level.m_8055_(new BlockPos(x, top - 1, z));
            if (!isLeaves(below)) { continue; }
            return new Vec3(x + 0.5, top, z + 0.5); // stand on the leaves
        }
        // All 10 attempts failed. Callers must handle null.
        return null;
    }

    // ---- Canopy scurry ----

    static final int CANOPY_REACH = 6; // horizontal search radius
    static final int CANOPY_DY = 2; // allowed height difference

    static boolean isLeaves(BlockState state) {
        // The tag check or a LeavesBlock subclass is enough, so leaves missing from the tag still
        // count.
        return state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof LeavesBlock;
    }

    /** Scurry goal that picks its targets with {@link #canopySpot}. */
    static final class CanopyScurryGoal extends SmallCrawler.ScurryGoal {
        CanopyScurryGoal(StenodictyaNymphEntity nymph) { super(nymph); }
        /**
         * Searches around the mob's current block with the mob's own random source.
         */
        @Override @Nullable protected Vec3 pickSpot() { return canopySpot(mob.m_9236_(), mob.m_20183_(), mob.m_217043_()); }
    }

}
