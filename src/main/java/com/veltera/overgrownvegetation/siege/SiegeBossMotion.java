/*
 * Computes a closed-form orbit for the siege boss as a function of tick time, so any tick's
 * position, heading and angles can be found without simulation. radiusAt and angleAt define the
 * path, positionAt adds wobble and height bobbing, and headingAt, yawAt and pitchAt differentiate
 * positionAt numerically.
 */
package com.veltera.overgrownvegetation.siege;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 攻城 BOSS 绕中心盘旋的确定性运动,时间单位为游戏 tick。
 * 位置 = 中心 + (带小幅扰动的半径) × 方位角方向,高度叠加两路正弦起伏;朝向沿速度方向。
 *
 * 半径有两种模式:
 * - 逼近(approach > 0):半径按 approach 每 tick 线性缩小到 {@code floorRadius} 后保持;方位角为闭式积分 = 对数项 + 最小半径处按常角速度扫过。
 * - 常半径(approach <= 0)。
 */
public record SiegeBossMotion(double centerX, double centerY, double centerZ, double radius, double altitude, double speed, double approach, double minRadius) {
    /** 算出让半径在约 laps 圈内缩到最小半径的逼近速度;laps、speed 或 radius 不为正时返回 0(常半径)。 */
    public static double approachFor(double radius, double minRadius, double speed, double laps) {
        if (laps <= 0 || speed <= 0 || radius <= 0) return 0;
        // The floor is at least 1 and at most radius.
        double floor = Math.max(1, Math.min(minRadius, radius));
        if (floor >= radius) return 0;
        // With r = R − a·t and angular rate speed/r, the angle swept down to the floor is
        // speed/a·ln(R/floor); setting it to 2π·laps gives a. Example: R 100, floor 25, speed 1,
        // laps 1 → a ≈ 1.386/6.283 ≈ 0.22.
        return speed * Math.log(radius / floor) / (2 * Math.PI * laps);
    }

    public double floorRadius() {
        return Math.max(1, Math.min(minRadius, radius));
    }

    public double radiusAt(double t) {
        if (approach <= 0) return radius;
        return Math.max(floorRadius(), radius - approach * Math.max(0, t));
    }

    public double closeInTicks() {
        // Example: radius 100, floor 25, approach 0.25 → 300 ticks.
        return approach <= 0 ? Double.MAX_VALUE : Math.max(0, (radius - floorRadius()) / approach);
    }

    /** t tick 时累计转过的方位角(单调增)。逼近段为对数项,到最小半径后按常角速度。 */
    public double angleAt(double t) {
        double u = Math.max(0, t);
        if (speed <= 0) return 0;
        if (approach <= 0) return radius <= 0 ? 0 : speed / radius * u;
        double floor = floorRadius();
        double uc = closeInTicks();
        // The 1e-6 guard keeps the logarithm finite.
        if (u <= uc) return speed / approach * Math.log(radius / Math.max(1e-6, radius - approach * u));
        // Continues from the closing angle, so the angle has no jump at uc.
        return speed / approach * Math.log(radius / floor) + speed / floor * (u - uc);
    }

    /** 角速度 = 线速度 / 当前半径,半径缩小时变快。 */
    public double angularSpeedAt(double t) {
        double r = radiusAt(t);
        return r <= 0 ? 0 : speed / r;
    }

    public double lapTicksAt(double t) {
        double av = angularSpeedAt(t);
        return av <= 0 ? 0 : 2 * Math.PI / av;
    }

    /** 世界位置(半径随方位角小幅扰动,高度双频起伏)。 */
    public Vec3 positionAt(double t) {
        double az = angleAt(t);
        // Wobble changes the radius by at most 9%.
        double wobble = radiusAt(t) * (1.0 + 0.06 * Math.sin(az * 3.0 + 0.7) + 0.03 * Math.sin(az * 7.3 + 2.1));
        double x = centerX + wobble * Math.cos(az);
        double z = centerZ + wobble * Math.sin(az);
        double y = altitude + 10.0 * Math.sin(az * 5.0 + 1.3) + 5.0 * Math.sin(az * 11.0);
        return new Vec3(x, y, z);
    }

    /** 朝向 = 中心差分得到的速度方向;速度退化时取 (0,0,1)。 */
    public Vec3 headingAt(double t) {
        // The difference is taken over one tick centred on t.
        Vec3 velocity = positionAt(t + 0.5).subtract(positionAt(t - 0.5));
        if (velocity.lengthSqr() < 1e-9) return new Vec3(0, 0, 1);
        return velocity.normalize();
    }

    /** 渲染 yaw:由朝向换算成度数后减 90°。 */
    public float yawAt(double t) {
        Vec3 hd = headingAt(t);
        return (float) (Mth.atan2(hd.z, hd.x) * (180.0 / Math.PI)) - 90.0F;
    }

    public float pitchAt(double t) {
        Vec3 hd = headingAt(t);
        double horiz = Math.sqrt(hd.x * hd.x + hd.z * hd.z);
        return (float) -(Mth.atan2(hd.y, horiz) * (180.0 / Math.PI));
    }
}
