/*
 * Walks the mob toward a chosen waypoint while m_5448_ is null and isNight holds. m_8036_ counts
 * down a per-mob cooldown, and when it runs out it resets it and calls pick(); a non-null result
 * becomes goal. m_8056_ sends navigation to goal's block centre and m_8037_ counts ticks. m_8045_
 * keeps going until a target appears, MAX_WALK_TICKS pass, m_26571_ reports true, or the distance
 * value to goal drops to 16. m_8041_ clears goal and stops navigation. Only the MOVE flag is
 * claimed.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * At night, with no target, walks toward the best waypoint: either the prey
 * with the most other prey within 8 blocks (up to 24 prey checked), or a
 * ground spot whose block light / 3 scores higher (12 random samples within
 * 48 blocks).
 */
public class G1NightWanderGoal extends Goal {

    static final int RADIUS = 48;
    static final int MAX_CREATURES = 24;
    static final int LIGHT_SAMPLES = 12;
    static final int SEARCH_INTERVAL = 200;
    /** A walk is abandoned after this many ticks. */
    static final int MAX_WALK_TICKS = 600;

    private final AbstractParasitizedMonster mob;
    private int cooldown;
    private @Nullable BlockPos goal;
    private int walked;

    public G1NightWanderGoal(AbstractParasitizedMonster mob) {
        this.mob = mob;
        // Stagger the first searches across the interval.
        this.cooldown = mob.m_217043_().m_188503_(SEARCH_INTERVAL);
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    static boolean isNight(AbstractParasitizedMonster mob) {
        return !mob.m_9236_().m_46461_() || mob.m_9236_().m_46470_();
    }

    @Override
    public boolean m_8036_() {
        // Returns before touching the cooldown, so the countdown advances only on night calls with
        // no target.
        if (mob.m_5448_() != null || !isNight(mob)) return false;
        // Pre-decrement means a cooldown of 1 fires on this call. The next search then comes
        // SEARCH_INTERVAL qualifying calls later, whether or not pick() found anything.
        if (--cooldown > 0) return false;
        cooldown = SEARCH_INTERVAL;
        goal = pick();
        return goal != null;
    }

    @Override
    public boolean m_8045_() {
        return goal != null && mob.m_5448_() == null
                && walked < MAX_WALK_TICKS
                && !mob.m_21573_().m_26571_()
                && mob.m_20183_().m_123331_(goal) > 16;
    }

    @Override
    public void m_8056_() {
        walked = 0;
        // goal is non-null here because m_8036_ only succeeds with a non-null goal. Adding 0.5
        // aims at the horizontal centre of the block.
        mob.m_21573_().m_26519_(
                goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.0);
    }

    @Override
    public void m_8037_() { walked++; }

    @Override
    public void m_8041_() {
        goal = null;
        mob.m_21573_().m_26573_();
    }

    /** Best waypoint: the prey with the most prey within 8 blocks, or a better-scoring block-lit ground spot among 12 samples. */
    @Nullable BlockPos pick() {
        // best starts at 0, so any winner must score above zero. With no prey and every sample at
        // light 0, pick() returns null.
        double best = 0;
        BlockPos at = null;
        AABB near = mob.m_20191_()
                .m_82377_(RADIUS, RADIUS / 3.0, RADIUS);
        List<LivingEntity> group = mob.m_9236_().m_6443_(LivingEntity.class, near,
                e -> G1TargetGoal.isPrey(mob, e));
        // Only the first 24 prey are scored as centres, but each is counted against the whole
        // list, so the work is at most 24 times the list size.
        int step = Math.min(group.size(), MAX_CREATURES);
        for (int i = 0; i < step; i++) {
            LivingEntity c = group.get(i);
            int density = 0;
            for (int j = 0; j < group.size(); j++) {
                // The inner loop includes c itself, so a lone prey scores 1. The 64 threshold is
                // the square of the 8 blocks in the class doc.
                if (group.get(j).m_20280_(c) < 64) density++;
            }
            // Strict comparison means ties keep the earlier prey.
            if (density > best) {
                best = density;
                at = c.m_20183_();
            }
        }
        var r = mob.m_217043_();
        for (int attempt = 0; attempt < LIGHT_SAMPLES; attempt++) {
            // The bounds 97 and 48 keep each offset within RADIUS on either side of the mob.
            int x = mob.m_146903_() + r.m_188503_(97) - 48;
            int z = mob.m_146907_() + r.m_188503_(97) - 48;
            // A sample for which ChunkEdgeGuard.hasChunkAt is false still uses up an attempt, so
            // fewer than 12 spots may be scored.
            if (!ChunkEdgeGuard.hasChunkAt(mob.m_9236_(),
                    new BlockPos(x, mob.m_146904_(), z))) continue;
            int y = mob.m_9236_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y, z);
            // Dividing by 3 lets light compete with prey density. For example, light 12 scores
            // 4.0, which beats a prey cluster of 3 but not one of 5. Because samples run after the
            // prey loop, they replace a prey waypoint only on a strictly higher score.
            double d = mob.m_9236_().m_45517_(LightLayer.BLOCK, ground) / 3.0;
            if (d > best) {
                best = d;
                at = ground;
            }
        }
        return at;
    }
}
