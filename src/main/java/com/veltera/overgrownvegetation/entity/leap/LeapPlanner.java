package com.veltera.overgrownvegetation.entity.leap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses a landing spot and checks whether a leap arc is clear.
 *
 * <p>Leap collision is a swept check of boxes built from the mob's size and
 * the spec's body geometry, tested against the level's block collisions.
 */
public final class LeapPlanner {
    /** Landing offsets around the target block, within a radius of sqrt(5), nearest first. */
    private static final int[][] OFFSETS;

    static {
        List<int[]> list = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++)
                if (x * x + z * z <= 5) list.add(new int[] {x, z});
        }
        // The sort is stable, so equal distances keep loop order. The 21 offsets start with (0,
        // 0).
        list.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        OFFSETS = list.toArray(new int[0][]);
    }
    /** How many landing spots that pass the body checks may have their arc swept. */
    static final int MAX_SWEEPS = 6;
    /** Body collision box height relative to body scale. */
    static final double BODY_BOX_H = 0.7;
    /** Collision box bottom lift above the ground. */
    static final double BOX_LIFT = 0.15;
    /** Maximum spacing of the sample points along the body axis. */
    static final double BODY_STEP = 0.9;

    /** True when no block collision shape in the level intersects the box. */
    static boolean noBlockCollision(Level level, @Nullable Mob mob, AABB box) {
        for (var shape : level.m_186434_(mob, box)) {
            if (!shape.m_83281_()) return false;
        }
        return true;
    }

    private LeapPlanner() {}

    /** Returns a fully validated plan, or {@code null} when nothing found this tick is safe to jump to. */
    @Nullable
    public static LeapPlan plan(Mob mob, Vec3 target, LeapSpec spec) {
        Level level = mob.m_9236_();
        Vec3 start = mob.m_20182_();
        int tried = 0;
        for (int[] off : OFFSETS) {
            double x = Mth.m_14107_(target.f_82479_) + off[0] + 0.5;
            double z = Mth.m_14107_(target.f_82481_) + off[1] + 0.5;
            double dist = Math.sqrt((x - start.f_82479_) * (x - start.f_82479_) + (z - start.f_82481_) * (z - start.f_82481_));
            if (dist < spec.minDist() || dist > spec.maxDist()) continue;

            double groundY = standY(mob, x, z, start.f_82480_ + spec.maxUp(), start.f_82480_ - spec.maxDown(), target.f_82480_);
            if (Double.isNaN(groundY)) continue;
            Vec3 pos = new Vec3(x, groundY, z);
            // The factor converts radians to degrees. The -90 shifts the heading into the yaw that
            // bodyFits and sweepClear turn back into a direction.
            float yaw = (float) (Mth.m_14136_(z - start.f_82481_, x - start.f_82479_) * Mth.RAD_TO_DEG) - 90.0f;

            // walkable surface and the whole body fits at the landing
            if (!walkable(mob, pos) || !bodyFits(mob, spec, pos, yaw)) continue;
            // Only candidates that pass both landing checks count here. The seventh one ends the
            // whole search rather than being skipped, so at most six landings ever get their arcs
            // swept.
            if (++tried > MAX_SWEEPS) break; // cap the number of arc sweeps

            // Lower lifts are tried first, so the flattest clear arc wins. The 1.0e-6 keeps
            // maxLift itself despite rounding: 1.0 to 2.0 tries 1.0, 1.5 and 2.0. If minLift
            // exceeds maxLift, no arc is tried.
            for (double lift = spec.minLift(); lift <= spec.maxLift() + 1.0e-6; lift += 0.5) {
                LeapPlan leapPlan = LeapPlan.of(start, pos, lift, spec.gravity());
                if (sweepClear(mob, spec, leapPlan)) return leapPlan;
            }
        }
        // Reached when no candidate passes, or when six swept landings had no clear arc.
        return null;
    }

    // --- column search / helpers ---

    /**
     * Stand height ({@code by + shape top}) in the column that lies within the given range, leaves room for
     * the core box and is nearest to {@code nearY}, or {@code NaN}.
     */
    public static double standY(Mob mob, double x, double z, double topY, double bottomY, double nearY) {
        Level level = mob.m_9236_();
        var pos = new BlockPos.MutableBlockPos();
        double best = Double.NaN;
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        int minBy = Mth.m_14107_(topY);
        // One row below bottomY is scanned so a full block whose top lies exactly at bottomY can
        // be found: for bottomY 64.0, row 63 gives a stand height of 64.0.
        int maxBy = Mth.m_14107_(bottomY) - 1;
        for (int by = minBy; by >= maxBy; by--) {
            pos.m_122178_(bx, by, bz);
            BlockState state = level.m_8055_(pos);
            VoxelShape shape = state.m_60742_(level, pos, CollisionContext.m_82750_(mob));
            if (shape.m_83281_()) continue;
            double maxY = shape.m_83297_(Direction.Axis.Y);
            // Shapes taller than one block, and blocks in this tag, are never stood on.
            if (maxY > 1.0 || state.m_204336_(BlockTags.f_13035_)) continue;
            double standY = by + maxY;
            if (standY > topY + 1.0e-6 || standY < bottomY - 1.0e-6) continue;
            if (!noBlockCollision(level, mob, coreBox(mob, x, standY, z))) continue;
            // The scan runs top-down and ties do not replace, so equal distances keep the higher
            // surface.
            if (Double.isNaN(best) || Math.abs(standY - nearY) < Math.abs(best - nearY)) {
                best = standY;
            }
        }
        return best;
    }

    /** A landable surface: no fluid at the feet or below, and a walkable path type at the feet. */
    public static boolean walkable(Mob mob, Vec3 pos) {
        // The +0.5 picks the cell the feet occupy even on half-height tops: standing at 64.5
        // checks cell 65.
        BlockPos feet = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_);
        if (!mob.m_9236_().m_6425_(feet).m_76178_() || !mob.m_9236_().m_6425_(feet.m_7495_()).m_76178_()) return false;
        BlockPathTypes type = WalkNodeEvaluator.m_77604_(mob.m_9236_(), feet.m_122032_());
        return switch (type) {
            case WALKABLE, WALKABLE_DOOR, WATER_BORDER -> true;
            default -> false;
        };
    }

    /**
     * Whole-body standability at a landing point: every body box must be free, and the rear-most and
     * front-most points must have ground below.
     */
    public static boolean bodyFits(Mob mob, LeapSpec spec, Vec3 pos, float yaw) {
        Level level = mob.m_9236_();
        double b = mob.m_6134_();
        float rad = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(rad);
        double fz = Mth.m_14089_(rad);
        double[] points = bodyPoints(spec, b);
        for (int k = 0; k < points.length; k++) {
            double px = pos.f_82479_ + fx * points[k];
            double pz = pos.f_82481_ + fz * points[k];
            if (!noBlockCollision(level, mob, bodyBox(mob, spec, px, pos.f_82480_, pz))) return false;
            // only the two ends need ground below
            if (k == 0 || k == points.length - 1) {
                // Middle points may overhang a gap. Ground counts within 2.5 below the stand
                // height.
                if (!groundBelow(mob, px, pos.f_82480_, pz, 2.5)) return false;
            }
        }
        return true;
    }

    /** Body sample points along the body axis, ordered from back to front, with 0 at the pivot. */
    static double[] bodyPoints(LeapSpec spec, double b) {
        return bodyPointsOf(spec, b);
    }

    /**
     * Checks the whole arc: first one hull box around it; if that is blocked, the body boxes at each
     * tick of the arc are tested one by one.
     */
    public static boolean sweepClear(Mob mob, LeapSpec spec, LeapPlan plan) {
        Level level = mob.m_9236_();
        double b = mob.m_6134_();
        // The floor keeps points[k] / len finite when start and landing coincide horizontally.
        double len = Math.max(plan.distance(), 0.001);
        float rad = plan.yaw() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(rad);
        double fz = Mth.m_14089_(rad);
        double[] points = bodyPoints(spec, b);
        // A single query over the whole arc usually settles it; the per-tick sweep runs only when
        // that hull is blocked.
        if (arcBoundsClear(mob, spec, plan, points)) return true;
        // The endpoints are not swept here; bodyFits already checked the landing.
        for (int i = 1; i < plan.ticks(); i++) {
            double t = (double) i / plan.ticks();
            Vec3 p = plan.pos(t);
            for (int k = 0; k < points.length; k++) {
                // Each sample point is placed along the arc by its offset as a share of the
                // horizontal length. With len 4 and a point 0.9 ahead at t 0.5, tk is 0.725.
                // Points that would fall before takeoff or past landing are skipped.
                double tk = t + points[k] / len;
                if (tk <= 0.0 || tk >= 1.0) continue; // points outside the arc are skipped
                double px = p.f_82479_ + fx * points[k];
                double pz = p.f_82481_ + fz * points[k];
                double py = plan.heightAt(tk);
                // the pivot uses the core box, other points the body box
                AABB box = Math.abs(points[k]) < 1.0e-6
                        ? coreBox(mob, px, py, pz)
                        : bodyBox(mob, spec, px, py, pz);
                if (!noBlockCollision(level, mob, box)) return false;
            }
        }
        return true;
    }

    private static double[] bodyPointsOf(LeapSpec spec, double b) {
        // front and back lengths are sampled separately, each no wider apart than BODY_STEP
        double front = spec.bodyFront() * b;
        double back = spec.bodyBack() * b;
        // ceil keeps spacing at or under BODY_STEP: front 2.0 gives 3 points, at about 0.667,
        // 1.333 and 2.0. A zero length adds no points, so the pivot alone may be both ends.
        int nFront = (int) Math.ceil(front / BODY_STEP);
        int nBack = (int) Math.ceil(back / BODY_STEP);
        double[] pts = new double[nFront + nBack + 1];
        int k = 0;
        for (int i = nBack; i >= 1; i--) pts[k++] = -back * i / nBack;
        pts[k++] = 0.0;
        for (int i = 1; i <= nFront; i++) pts[k++] = front * i / nFront;
        return pts;
    }

    /**
     * One axis-aligned hull around the whole arc, widened by the body length and width and reaching up
     * to the arc's peak plus the body height. A clear hull means the whole arc is clear.
     */
    static boolean arcBoundsClear(Mob mob, LeapSpec spec, LeapPlan plan, double[] points) {
        double b = mob.m_6134_();
        // The reach is the farthest sample from the pivot plus the wider of the core and body
        // half-widths.
        double r = Math.max(Math.abs(points[0]), Math.abs(points[points.length - 1]))
                + Math.max(mob.m_20205_() / 2.0, spec.bodyHalfWidth() * b);
        Vec3 p0 = plan.pos(0.0), p1 = plan.pos(1.0);
        double peakY = Math.max(p0.f_82480_, p1.f_82480_);
        for (int i = 1; i < plan.ticks(); i++) peakY = Math.max(peakY, plan.heightAt((double) i / plan.ticks()));
        // This covers whichever is taller, the mob or the body box top at 0.35 + 0.7 × scale.
        double h = Math.max(mob.m_20206_(), BOX_LIFT + 0.2 + BODY_BOX_H * b);
        AABB hull = new AABB(
                Math.min(p0.f_82479_, p1.f_82479_) - r, Math.min(p0.f_82480_, p1.f_82480_) + BOX_LIFT,
                Math.min(p0.f_82481_, p1.f_82481_) - r, Math.max(p0.f_82479_, p1.f_82479_) + r,
                peakY + h, Math.max(p0.f_82481_, p1.f_82481_) + r);
        return noBlockCollision(mob.m_9236_(), mob, hull);
    }

    /**
     * Whether a block with a collision shape lies in the column from half a block above {@code y}
     * down to {@code depth} below it.
     */
    static boolean groundBelow(Mob mob, double x, double y, double z, double depth) {
        Level level = mob.m_9236_();
        var pos = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        for (int by = Mth.m_14107_(y + 0.5); by >= Mth.m_14107_(y - depth); by--) {
            pos.m_122178_(bx, by, bz);
            if (!level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(mob)).m_83281_()) return true;
        }
        return false;
    }

    /** The mob's own width and height, lifted by BOX_LIFT above {@code y}. */
    static AABB coreBox(Mob mob, double x, double y, double z) {
        double hw = mob.m_20205_() / 2.0;
        // The bottom sits BOX_LIFT above y, so the surface stood on is not counted as a hit.
        return new AABB(x - hw, y + BOX_LIFT, z - hw, x + hw, y + mob.m_20206_(), z + hw);
    }

    /** A square body box scaled by the mob's body scale. */
    static AABB bodyBox(Mob mob, LeapSpec spec, double x, double y, double z) {
        // lifted 0.2 above the core box bottom
        double hw = spec.bodyHalfWidth() * mob.m_6134_();
        double lift = BOX_LIFT + 0.2;
        return new AABB(x - hw, y + lift, z - hw, x + hw, y + lift + BODY_BOX_H * mob.m_6134_(), z + hw);
    }
}
