package com.veltera.overgrownvegetation.entity.leap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Picks ambush spots for a leaping predator: a standable place some way off, under cover, with
 * its back to something solid and an open view ahead to leap across. The search is spread over
 * ticks: each call tries a few random candidates and keeps the best seen so far.
 */
public final class AmbushSpots {

    /** Horizontal distance of the candidates from the mob. */
    static final double MIN_DIST = 6.0;
    static final double MAX_DIST = 24.0;
    /** Blocks looked along ahead of a spot for an open view. */
    static final int VIEW_STEPS = 6;
    /** Score for a roof over the spot, per solid block at the back, per open block ahead. */
    static final double COVER_SCORE = 3.0;
    static final double BACK_SCORE = 1.0;
    static final double VIEW_SCORE = 0.5;
    /** Score lost per block of distance, so nearer of two equal spots wins. */
    static final double DISTANCE_COST = 0.05;

    private AmbushSpots() {
    }

    /** A spot: where the feet go, which way to face while hiding, and how good it is. */
    public record Spot(Vec3 feet, float yaw, double score) {
    }

    /**
     * Tries {@code tries} random candidates around the mob and returns the best of them and
     * {@code best}; null when neither yields a spot.
     */
    @Nullable
    public static Spot findSome(Mob mob, LeapSpec spec, int tries, @Nullable Spot best) {
        Level level = mob.m_9236_();
        RandomSource random = mob.m_217043_();
        for (int i = 0; i < tries; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dist = MIN_DIST + random.m_188500_() * (MAX_DIST - MIN_DIST);
            double x = mob.m_20185_() + Math.cos(angle) * dist;
            double z = mob.m_20189_() + Math.sin(angle) * dist;
            double y = LeapPlanner.standY(mob, x, z, mob.m_20186_() + spec.maxUp(),
                    mob.m_20186_() - spec.maxDown(), mob.m_20186_());
            if (Double.isNaN(y)) continue;
            Vec3 feet = new Vec3(x, y, z);
            if (!LeapPlanner.walkable(mob, feet)) continue;
            // Face the most open of the eight directions that the body fits in.
            float yaw = 0.0F;
            int view = -1;
            for (int k = 0; k < 8; k++) {
                float a = k * 45.0F;
                int open = openAhead(level, feet, a);
                if (open > view && LeapPlanner.bodyFits(mob, spec, feet, a)) {
                    view = open;
                    yaw = a;
                }
            }
            if (view < 0) continue;
            double score = view * VIEW_SCORE + solidBehind(level, feet, yaw) * BACK_SCORE
                    - dist * DISTANCE_COST;
            if (!level.m_45527_(BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_))) {
                score += COVER_SCORE;
            }
            if (best == null || score > best.score()) {
                best = new Spot(feet, yaw, score);
            }
        }
        return best;
    }

    /** Open (air) cells at head height along the facing, up to the first blocked one. */
    static int openAhead(Level level, Vec3 feet, float yaw) {
        double fx = -Mth.m_14031_(yaw * Mth.DEG_TO_RAD);
        double fz = Mth.m_14089_(yaw * Mth.DEG_TO_RAD);
        int open = 0;
        for (int s = 1; s <= VIEW_STEPS; s++) {
            BlockPos p = BlockPos.m_274561_(feet.f_82479_ + fx * s, feet.f_82480_ + 1.0, feet.f_82481_ + fz * s);
            if (!level.m_8055_(p).m_60795_()) break;
            open++;
        }
        return open;
    }

    /** Solid cells in the two blocks straight behind, at feet and head height. */
    static int solidBehind(Level level, Vec3 feet, float yaw) {
        double fx = -Mth.m_14031_(yaw * Mth.DEG_TO_RAD);
        double fz = Mth.m_14089_(yaw * Mth.DEG_TO_RAD);
        int solid = 0;
        for (int s = 1; s <= 2; s++) {
            for (int h = 0; h <= 1; h++) {
                BlockState state = level.m_8055_(BlockPos.m_274561_(
                        feet.f_82479_ - fx * s, feet.f_82480_ + 0.5 + h, feet.f_82481_ - fz * s));
                if (!state.m_60795_() && state.m_60819_().m_76178_()) solid++;
            }
        }
        return solid;
    }
}
