package com.veltera.overgrownvegetation.siege;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure math for the Titanica model: pose, part layout and tentacle placement in one place.
 *
 * <p>Head and neck pose come from {@link #neckOffsets} + {@link #neckChain}; the part tables
 * below turn that pose into hit volumes.</p>
 */
public final class TitanicaKinematics {

    /**
     * One hit part: name, z along the body line (+z is back), and cube side, both in model pixels.
     */
    public record PartSpec(String name, double z, double size) {}

    // ---- fixed skeleton (model pixels) ----
    public static final double MODEL_LENGTH_UNITS = 394.0;

    public static final double BODY_LINE_Y = 17.0;
    public static final double NECK_BASE_Z = -112.0;

    /**
     * Neck parts take part-table indices 1..NECK_LINKS, so NECK_PART_SIZES needs at least this
     * many entries.
     */
    public static final int NECK_LINKS = 6;

    /**
     * Divided by 16 in neckChain, so one link spans scale blocks.
     */
    public static final double NECK_LINK_LENGTH = 16.0;

    /** Head center + this goes forward from the last joint. */
    public static final double FLOWER_FORWARD = 8.0;

    /** Tentacle tip positions in model pixels; {@link #tentacleTip} rotates them with the body. */
    public static final double[][] TENTACLE_TIPS = {
        {-0.5, 3.64, -31.62},
        {22.14, -25.32, -14.68},
        {-12.91, -30.65, -5.68},
        {3.5, -37.95, 5.76},
        {-12.31, -57.17, -17.87},
        {32.39, -43.18, -12.73},
        {42.9, -12.2, 82.59},
        {-40.16, -12.2, 63.49},
        {11.88, -30.96, 15.32},
        {-3.35, -52.45, 17.01},
        {1.65, -37.27, 38.93},
        {-44.68, -29.98, 6.01},
        {-32.97, -43.23, 28.01},
        {-33.44, -36.34, -32.99},
        {32.97, -43.23, 28.01},
        {33.44, -36.34, -32.99},
        {44.68, -29.98, 6.01},
        {-0.5, 48.28, 60.73}
    };

    /** Only the first 17 tips are used by {@link #tentacleCount} and {@link #tentacleTip}; the last one is left out. */
    public static final int VENTRAL_TENTACLES = 17;

    /**
     * Body and tail hit parts. {@code z} is the model-space distance along the body line (positive
     * is back), {@code size} is the collision cube side in model pixels.
     */
    public static final PartSpec[] BODY_PARTS = {
        new PartSpec("body0", -104.5, 18.0),
        new PartSpec("body1", -89.0, 17.0),
        new PartSpec("body2", -72.0, 17.0),
        new PartSpec("body3", -56.0, 16.0),
        new PartSpec("body4", -40.0, 16.0),
        new PartSpec("body5", -24.0, 16.0),
        new PartSpec("body6", -8.0, 16.0),
        new PartSpec("body7", 8.0, 16.0),
        new PartSpec("body8", 24.0, 16.0),
        new PartSpec("body9", 40.0, 15.0),
        new PartSpec("body10", 56.0, 14.0),
        new PartSpec("tail0", 72.0, 13.0),
        new PartSpec("tail1", 88.0, 12.0),
        new PartSpec("tail2", 104.0, 11.0),
        new PartSpec("tail3", 120.0, 10.0),
        new PartSpec("tail4", 136.0, 10.0),
        new PartSpec("tail5", 152.0, 9.0),
        new PartSpec("tail6", 168.0, 8.0),
        new PartSpec("tail7", 184.0, 8.0),
        new PartSpec("tail8", 200.0, 7.0),
        new PartSpec("tail9", 216.0, 6.0)
    };

    /**
     * Indexed 0..NECK_LINKS-1 by partSizes, thickest link first, nearest the body.
     */
    public static final double[] NECK_PART_SIZES = {12.0, 10.0, 9.0, 8.0, 7.0, 5.0};

    public static final double HEAD_PART_SIZE = 40.0;

    /** Neck turn limits in degrees. */
    public static final float NECK_MAX_YAW = 110.0F;
    /**
     * Positive pitch points down (direction() negates sin(pitch)), so offsets are clamped to
     * [-NECK_MAX_PITCH_UP, NECK_MAX_PITCH_DOWN].
     */
    public static final float NECK_MAX_PITCH_DOWN = 70.0F;
    public static final float NECK_MAX_PITCH_UP = 40.0F;

    /** yaw = 0, pitch = 0 faces +Z (south). */
    public static Vec3 direction(float yaw, float pitch) {
        // For example, yaw 90 gives (-1, 0, 0) and pitch 90 gives (0, -1, 0).
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRadians);
        return new Vec3(-Math.sin(yawRadians) * cosPitch, -Math.sin(pitchRadians), Math.cos(yawRadians) * cosPitch);
    }

    public static float yawOf(Vec3 direction) {
        // Inverse of direction(): (0,0,1) gives atan2(1,0)=90°, minus 90 = 0. The result spans
        // (-270, 90], so callers wrap it.
        return (float) (Mth.atan2(direction.z, direction.x) * (180.0 / Math.PI)) - 90.0F;
    }

    public static float pitchOf(Vec3 direction) {
        // Positive y gives negative pitch (up), matching direction(); the result stays within
        // [-90, 90].
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        return (float) -(Mth.atan2(direction.y, horizontal) * (180.0 / Math.PI));
    }

    public static Vec3 neckBase(Vec3 origin, float bodyYaw, double scale) {
        // Horizontal only, basePitch is ignored; 7 blocks at scale 1 is NECK_BASE_Z (-112 px) /
        // 16.
        return origin.add(direction(bodyYaw, 0.0F).scale(7.0 * scale));
    }

    /**
     * Clamped { yawOffset, pitchOffset } that makes the neck point at the target.
     */
    public static float[] neckOffsets(Vec3 origin, float bodyYaw, float basePitch, double scale, Vec3 target) {
        Vec3 toTarget = target.subtract(neckBase(origin, bodyYaw, scale));
        // With the target on the neck base, yaw is undefined, so the neck stays straight.
        if (toTarget.lengthSqr() < 1e-6) {
            return new float[] {0.0F, 0.0F};
        }
        // Wrap before clamping: target yaw 170 with body yaw -170 gives 340, wrapped to -20
        // instead of clamped to 110.
        float yawOffset = Mth.clamp(Mth.wrapDegrees(yawOf(toTarget) - bodyYaw), -NECK_MAX_YAW, NECK_MAX_YAW);
        // Not wrapped because pitchOf is already within [-90, 90].
        float pitchOffset = Mth.clamp(pitchOf(toTarget) - basePitch, -NECK_MAX_PITCH_UP, NECK_MAX_PITCH_DOWN);
        return new float[] {yawOffset, pitchOffset};
    }

    /**
     * Six link centers plus the flower center; every joint carries an equal share of the offset.
     */
    public static Vec3[] neckChain(
            Vec3 origin, float bodyYaw, float basePitch, double scale, float yawOffset, float pitchOffset) {
        // Indices 0..5 hold link centers and index 6 holds the flower center.
        Vec3[] points = new Vec3[NECK_LINKS + 1];
        Vec3 joint = neckBase(origin, bodyYaw, scale);
        double linkLength = NECK_LINK_LENGTH / 16.0 * scale;
        // Overwritten on the first loop pass; the flower uses the last link's heading.
        Vec3 forward = direction(bodyYaw, basePitch);
        for (int i = 1; i <= NECK_LINKS; i++) {
            // Joint i takes i/6 of the offset, so a 60° yaw offset turns link 1 by 10° and link 6
            // by the full 60°.
            float yaw = bodyYaw + yawOffset * i / NECK_LINKS;
            float pitch = basePitch + pitchOffset * i / NECK_LINKS;
            forward = direction(yaw, pitch);
            // Each center sits half a link past its joint, along that link's own heading.
            points[i - 1] = joint.add(forward.scale(linkLength * 0.5));
            joint = joint.add(forward.scale(linkLength));
        }
        // Flower center is 8/16 = 0.5 × scale blocks beyond the last joint.
        points[NECK_LINKS] = joint.add(forward.scale(FLOWER_FORWARD / 16.0 * scale));
        return points;
    }

    public static Vec3 flowerPosition(
            Vec3 origin, float bodyYaw, float basePitch, double scale, float yawOffset, float pitchOffset) {
        // Recomputes the whole chain; callers needing both chain and flower should use neckChain
        // once.
        return neckChain(origin, bodyYaw, basePitch, scale, yawOffset, pitchOffset)[NECK_LINKS];
    }

    public static Vec3 bodyPoint(Vec3 origin, float bodyYaw, float basePitch, double scale, double z) {
        // z is negated because +z is back while direction() is forward; z -104.5 at scale 1 lies
        // 6.53 blocks ahead. Unlike neckBase, this tilts with basePitch.
        return origin.add(direction(bodyYaw, basePitch).scale(-z / 16.0 * scale));
    }

    // ================= part table: [0]=head | [1..6]=neck | [7..]=BODY_PARTS =================

    public static int partCount() {
        // 1 head + 6 neck + 21 body/tail = 28 parts.
        return 1 + NECK_LINKS + BODY_PARTS.length;
    }

    public static Vec3[] partCenters(
            Vec3 origin, float bodyYaw, float basePitch, double scale, float yawOffset, float pitchOffset) {
        Vec3[] neck = neckChain(origin, bodyYaw, basePitch, scale, yawOffset, pitchOffset);
        Vec3[] centers = new Vec3[partCount()];
        // The head hit volume is centered on the flower point, not the last link.
        centers[0] = neck[NECK_LINKS];
        System.arraycopy(neck, 0, centers, 1, NECK_LINKS);
        for (int i = 0; i < BODY_PARTS.length; i++) {
            centers[1 + NECK_LINKS + i] = bodyPoint(origin, bodyYaw, basePitch, scale, BODY_PARTS[i].z());
        }
        return centers;
    }

    /** Axis-aligned side length per part, model pixels scaled to world size. */
    public static double[] partSizes(double scale) {
        // One model pixel; at scale 1 the 40-px head cube is 2.5 blocks wide.
        double pixel = scale / 16.0;
        double[] sizes = new double[partCount()];
        sizes[0] = HEAD_PART_SIZE * pixel;
        for (int i = 0; i < NECK_LINKS; i++) {
            sizes[1 + i] = NECK_PART_SIZES[i] * pixel;
        }
        for (int i = 0; i < BODY_PARTS.length; i++) {
            sizes[1 + NECK_LINKS + i] = BODY_PARTS[i].size() * pixel;
        }
        return sizes;
    }

    public static String partName(int index) {
        if (index == 0) {
            return "head";
        }
        // Indices 1..6 map to neck0..neck5. Valid input is 0..partCount()-1.
        if (index <= NECK_LINKS) {
            return "neck" + (index - 1);
        }
        return BODY_PARTS[index - 1 - NECK_LINKS].name();
    }

    // ================= tentacles =================

    public static int tentacleCount() {
        // 17, not TENTACLE_TIPS.length, so the last row is never placed.
        return VENTRAL_TENTACLES;
    }

    /**
     * Model space (+Y up, +Z back) to world space: rotate onto the body heading, then scale
     * by the global scale.
     */
    public static Vec3 modelToWorld(Vec3 origin, float bodyYaw, double scale, double modelX, double modelY, double modelZ) {
        // At bodyYaw 0, angle is 180: model (0, 0, 16) maps to one block toward -Z, behind a body
        // facing +Z. Y is not rotated.
        double angle = Math.toRadians(180.0F - bodyYaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double worldX = (modelX * cos + modelZ * sin) / 16.0;
        double worldZ = (-modelX * sin + modelZ * cos) / 16.0;
        return origin.add(worldX * scale, modelY / 16.0 * scale, worldZ * scale);
    }

    public static Vec3 tentacleTip(Vec3 origin, float bodyYaw, double scale, int index) {
        // floorMod keeps the row in 0..16: index 17 wraps to tip 0 and -1 to tip 16.
        double[] tip = TENTACLE_TIPS[Math.floorMod(index, VENTRAL_TENTACLES)];
        return modelToWorld(origin, bodyYaw, scale, tip[0], tip[1], tip[2]);
    }

    // ================= shared math =================

    public static double distanceToSegment(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 axis = to.subtract(from);
        double lengthSqr = axis.lengthSqr();
        // A zero-length segment has no direction; measure to its single point.
        if (lengthSqr < 1e-9) {
            return point.distanceTo(from);
        }
        // Clamping t makes points past either end measure to that endpoint.
        double t = Mth.clamp(point.subtract(from).dot(axis) / lengthSqr, 0.0, 1.0);
        return point.distanceTo(from.add(axis.scale(t)));
    }

    private TitanicaKinematics() {}
}
