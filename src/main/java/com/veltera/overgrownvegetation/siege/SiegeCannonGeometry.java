/*
 * Converts cannon model offsets, given as forward, up and right in blocks, into world positions
 * around a controller block by rotating them by yaw and multiplying by the configured model scale.
 * trunnion, muzzle and seat build on offset, and muzzle extends the barrel from the trunnion along
 * the firing direction. It also maps player view yaw and pitch to cannon azimuth and elevation and
 * back, and gives the scaled collision template.
 */
package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 攻城炮的几何:局部分量(前/上/右,单位格)按偏航旋转并乘模型缩放,得出枢轴、炮口、座位的世界位置;
 * 另含高低角/方位与实体朝向的换算,以及碰撞模板。旋转约定与 {@link CannonBallistics#direction} 一致。
 */
public final class SiegeCannonGeometry {
    private SiegeCannonGeometry() {}

    // ---- 模型设计坐标(像素)----
    /** 转轴、枢轴、炮口尖、座位在模型中的坐标。 */
    public static final double TURN_AXIS_X = 15.5, TURN_AXIS_Z = 0.0;
    public static final double TRUNNION_X = 41.5, TRUNNION_Y = 45.0;
    public static final double MUZZLE_TIP_X = -100.0;      // 炮口尖
    public static final double SEAT_X = -26.0, SEAT_Y = 31.0, SEAT_Z = -19.5;

    // ---- 换算成格的局部分量(前/上/右)----
    public static final double TRUNNION_FORWARD = (TURN_AXIS_X - TRUNNION_X) / 16.0;  // -1.625
    public static final double TRUNNION_UP = TRUNNION_Y / 16.0;                       // +2.8125
    public static final double TRUNNION_RIGHT = TURN_AXIS_Z / 16.0;                   //  0
    public static final double BARREL_LENGTH = (TRUNNION_X - MUZZLE_TIP_X) / 16.0;   //  8.84375
    public static final double SEAT_FORWARD = (TURN_AXIS_X - SEAT_X) / 16.0;          //  2.59375
    public static final double SEAT_UP = SEAT_Y / 16.0;                               //  1.9375
    public static final double SEAT_RIGHT = SEAT_Z / 16.0;                            // -1.21875

    public static double scale() {
        return OvergrownVegetationConfig.COMMON.cannonModelScale.get();
    }

    /** 局部(格)分量 → 世界偏移:按 yawDegrees 旋转,再乘缩放。 */
    public static Vec3 offset(double forward, double up, double right, double yawDegrees) {
        // At yaw 0, forward maps to −Z and right to +X; at yaw 90, forward maps to +X and right to
        // +Z.
        double yr = Math.toRadians(yawDegrees);
        double sin = Math.sin(yr), cos = Math.cos(yr);
        double s = scale();
        return new Vec3((forward * sin + right * cos) * s,
            up * s,
            (-forward * cos + right * sin) * s);
    }

    /** 控制器方块的底面中心。 */
    public static Vec3 center(BlockPos controller) {
        return Vec3.atBottomCenterOf(controller);
    }

    /** 枢轴(俯仰轴)世界位置。 */
    public static Vec3 trunnion(BlockPos controller, double yawDegrees) {
        return center(controller).add(offset(TRUNNION_FORWARD, TRUNNION_UP, TRUNNION_RIGHT, yawDegrees));
    }

    /** 炮口世界位置:从枢轴沿发射方向伸出炮管长度。 */
    public static Vec3 muzzle(BlockPos controller, double elevationDegrees, double yawDegrees) {
        // Barrel length is multiplied by the same scale as the trunnion offset, so the muzzle
        // stays on the scaled barrel.
        return trunnion(controller, yawDegrees).add(CannonBallistics.direction(elevationDegrees, yawDegrees).scale(BARREL_LENGTH * scale()));
    }

    /** 座位世界位置。 */
    public static Vec3 seat(BlockPos controller, double yawDegrees) {
        return center(controller).add(offset(SEAT_FORWARD, SEAT_UP, SEAT_RIGHT, yawDegrees));
    }

    // ---- 高低角(水平以上的度数)----
    /** 有效最小高角:取配置两端的较小者。 */
    public static double minElevation() {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // Using min and max of the two settings keeps the range valid even if they are configured
        // in the wrong order.
        return Math.min(c.cannonMinElevation.get(), c.cannonMaxElevation.get());
    }

    public static double maxElevation() {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        return Math.max(c.cannonMinElevation.get(), c.cannonMaxElevation.get());
    }

    /** 把高角钳进配置区间。 */
    public static double clampElevation(double degrees) {
        return Mth.clamp(degrees, minElevation(), maxElevation());
    }

    /** 视角 yaw → 炮方位(加 180° 后归一化)。 */
    public static double azimuthFromYaw(float yaw) {
        return CannonBallistics.normalizeAzimuth(yaw + 180f);
    }

    /** 视角 pitch → 高角:取反后钳进区间,抬头即炮管上扬。 */
    public static double elevationFromPitch(float pitch) {
        // For example, a pitch of −30 (looking up) gives 30° of elevation before clamping.
        return clampElevation(-pitch);
    }

    /** 方位 → 实体 yaw(azimuthFromYaw 的逆变换)。 */
    public static float yawFromAzimuth(double azimuth) {
        // Subtracts the 180° that azimuthFromYaw added, then wraps to the range Minecraft uses for
        // yaw.
        return Mth.wrapDegrees((float) (azimuth - 180f));
    }

    /** 高角 → 实体 pitch(取反:炮管上扬 = 负 pitch)。 */
    public static float pitchFromElevation(double elevation) {
        return (float) -elevation;
    }

    // ---- 碰撞盒(局部格坐标)----
    public static final List<SiegeStructureShape.Box> COLLISION_BOXES = List.of(
        // 底座
        new SiegeStructureShape.Box(-3.031, 3.031, 0.000, 0.3125, -2.0625, 2.0625),
        new SiegeStructureShape.Box(-0.531, 3.031, 0.3125, 1.8125, -0.7500, 0.7500),
        new SiegeStructureShape.Box(-3.031, -0.531, 0.3125, 3.4375, -2.2500, -0.7500),
        new SiegeStructureShape.Box(-0.531, 3.031, 1.7500, 1.9375, -1.6250, -0.7500));

    /** 按当前缩放把碰撞盒换算成相对控制器的方块偏移列表。 */
    public static List<BlockPos> template() {
        return SiegeStructureShape.template(COLLISION_BOXES, scale(), 4, 3);
    }
}
