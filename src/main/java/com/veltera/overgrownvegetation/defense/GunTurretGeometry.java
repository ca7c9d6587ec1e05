package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.siege.CannonBallistics;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where things sit on the gun turret, in the turret's own frame.
 *
 * <p>The turret rotates about the bottom-center of its block; frame offsets are scaled by {@link #scale()}.
 */
public final class GunTurretGeometry {
    /** Trunnion and muzzle positions in model units. */
    public static final double TRUNNION_X = 0.5;
    public static final double TRUNNION_Y = 13.2;
    public static final double TRUNNION_Z = 3.65;
    public static final double MUZZLE_X = 1.5;
    public static final double MUZZLE_Y = 12.9;
    public static final double MUZZLE_Z = -21.6;

    /** Trunnion offset from the turret center, in blocks. */
    public static final double TRUNNION_FORWARD = -0.228125;

    /**
     * Model units are sixteenths of a block. TRUNNION_FORWARD is -TRUNNION_Z / 16 = -3.65 / 16,
     * with the sign flipped.
     */
    public static final double TRUNNION_UP = TRUNNION_Y / 16.0;

    public static final double TRUNNION_RIGHT = TRUNNION_X / 16.0;

    /** Bore mouth offset from the trunnion at zero elevation, in blocks. */
    public static final double MUZZLE_FORWARD = 1.578125;

    /**
     * The muzzle offsets are muzzle minus trunnion over 16: (3.65 + 21.6) / 16 = 1.578125, (12.9 -
     * 13.2) / 16 ≈ -0.01875 with float round-off, and (1.5 - 0.5) / 16 = 0.0625.
     */
    public static final double MUZZLE_UP = -0.018749999999999933;

    public static final double MUZZLE_RIGHT = 0.0625;

    /** Live model scale from the design data. */
    public static double scale() {
        return DesignData.defense().turretModelScale();
    }

    /** A turret-frame offset rotated into the world: forward = (sin, -cos) at this yaw, right = (cos, sin). The vertical
     * component passes straight up. */
    public static Vec3 offset(double forward, double up, double right, double turretAzimuth) {
        // At azimuth 0, forward points to -Z. At scale 1, offset(1, 0, 0, 90) is (1, 0, 0) and
        // offset(0, 0, 1, 90) is (0, 0, 1).
        double rad = Math.toRadians(turretAzimuth);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        // The scale also multiplies the vertical part, and it is re-read on every call.
        double s = scale();
        return new Vec3((forward * sin + right * cos) * s, up * s, (-forward * cos + right * sin) * s);
    }

    /** The turret's rotating center: its block's bottom-center. */
    public static Vec3 center(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos);
    }

    /** The trunnion: the axis the barrels pivot on. */
    public static Vec3 trunnion(BlockPos pos, double turretAzimuth) {
        return center(pos).add(offset(TRUNNION_FORWARD, TRUNNION_UP, TRUNNION_RIGHT, turretAzimuth));
    }

    /** The bore mouth at a given elevation, which swings the bore about the trunnion's right axis. */
    public static Vec3 muzzle(BlockPos pos, double elevation, double turretAzimuth) {
        // This rotates (forward, up) by the elevation about the right axis, leaving right
        // unchanged. At 90 degrees the bore offset becomes forward ≈ 0.01875, up 1.578125.
        double pitch = Math.toRadians(elevation);
        double cos = Math.cos(pitch);
        double sin = Math.sin(pitch);
        return trunnion(pos, turretAzimuth).add(offset(
                MUZZLE_FORWARD * cos - MUZZLE_UP * sin,
                MUZZLE_FORWARD * sin + MUZZLE_UP * cos,
                MUZZLE_RIGHT,
                turretAzimuth
        ));
    }

    /**
     * Elevation and azimuth, in that order, of the straight line from {@code from} to {@code toward}.
     */
    public static double[] aimAt(Vec3 from, Vec3 toward) {
        Vec3 d = toward.subtract(from);
        // Index 0 is elevation and index 1 is azimuth; callers read them by position.
        return new double[]{CannonBallistics.elevationOf(d), CannonBallistics.azimuthOf(d.x, d.z)};
    }

    /** Lower and upper elevation limits; config order does not matter. */
    public static double minElevation() {
        // Swapped config limits still give min <= max.
        return Math.min(DesignData.defense().turretMinElevation(), DesignData.defense().turretMaxElevation());
    }

    public static double maxElevation() {
        return Math.max(DesignData.defense().turretMinElevation(), DesignData.defense().turretMaxElevation());
    }

    /** Clamps an elevation into the configured band. */
    public static double clampElevation(double elevation) {
        return Mth.clamp(elevation, minElevation(), maxElevation());
    }

    /** Whether an elevation lies within the configured band, with a small tolerance. */
    public static boolean elevationInRange(double elevation) {
        // The 1e-6 slack lets an elevation that sits on a limit after floating-point round-off
        // still count as inside.
        return elevation >= minElevation() - 1.0E-6 && elevation <= maxElevation() + 1.0E-6;
    }

    private GunTurretGeometry() {
    }
}
