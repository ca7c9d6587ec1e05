package com.veltera.overgrownvegetation.entity.leap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A jump arc from {@code from} to {@code to}: over normalised time the horizontal position moves linearly and the
 * height follows a parabola with coefficient {@code k}. The jump takes {@code ticks} ticks; {@code yaw} is its
 * heading in degrees.
 */
public record LeapPlan(Vec3 from, Vec3 to, double k, int ticks, float yaw) {

    /**
     * The apex is at s = (dy + k) / 2k, where the parabola's slope is zero, clamped to the flight.
     */
    public double peakY() {
        return heightAt(Mth.m_14008_((to.f_82480_ - from.f_82480_ + k) / (2 * k), 0, 1));
    }

    public double distance() {
        return Math.sqrt(sq(to.f_82479_ - from.f_82479_) + sq(to.f_82481_ - from.f_82481_));
    }

    /** Where the jump is at normalised time {@code s}: horizontal by fraction, vertical along the parabola. */
    public Vec3 pos(double s) {
        return new Vec3(
                Mth.m_14139_(s, from.f_82479_, to.f_82479_),
                heightAt(s),
                Mth.m_14139_(s, from.f_82481_, to.f_82481_));
    }

    public double heightAt(double s) {
        if (s <= 0) return from.f_82480_;
        if (s >= 1) return to.f_82480_;
        double dy = to.f_82480_ - from.f_82480_;
        // At s = 1 this gives from.y + dy, so the arc meets to.y.
        return from.f_82480_ + (dy + k) * s - k * s * s;
    }

    /**
     * Plans an arc from {@code from} to {@code to} whose apex lies {@code peakClearance} (at least 0.05) above the
     * higher end; {@code gravity} sets the flight time, which is at least 6 ticks.
     */
    public static LeapPlan of(Vec3 from, Vec3 to, double peakClearance, double gravity) {
        // the apex above from is (dy + k)^2 / 4k; solve it equal to the wanted height for the larger root
        double dy = to.f_82480_ - from.f_82480_;
        double b = 4 * (Math.max(0, dy) + Math.max(peakClearance, 0.05)) - 2 * dy;
        // Example: dy 0 and clearance 1 give b 4 and k 4, with the apex 1 block up at s 0.5.
        double k = (b + Math.sqrt(Math.max(0, b * b - 4 * dy * dy))) / 2;
        // Example: k 4 and gravity 0.08 give sqrt(100), so 10 ticks.
        int ticks = Math.max(6, (int) Math.round(Math.sqrt(2 * k / gravity)));
        // Subtracting 90 makes a jump towards +Z read as yaw 0.
        float yaw = (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * Mth.RAD_TO_DEG) - 90;
        return new LeapPlan(from, to, k, ticks, yaw);
    }

    private static double sq(double v) {
        return v * v;
    }
}
