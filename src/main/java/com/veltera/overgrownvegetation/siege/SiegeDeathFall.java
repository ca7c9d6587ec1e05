package com.veltera.overgrownvegetation.siege;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where the boss is while it goes down.
 *
 * <p>Pure math over a {@link SiegeBossMotion}: position, yaw and pitch of the
 * falling hull, plus whether it has landed and whether the demise is over.
 */
public final class SiegeDeathFall {

    /** Per-tick acceleration. */
    public static final double GRAVITY = 0.035;
    /** Ticks to nose-dive once the fall begins. */
    private static final double PITCH_TICKS = 30;
    /** Ticks to pull level again after impact. */
    private static final double SETTLE_TICKS = 30;
    /** Ticks of stillness between impact and vanishing. */
    public static final double LINGER_TICKS = 60;

    /** Nose-down pitch reached during the fall. */
    private static final float NOSE_DOWN = 62f;

    /**
     * Ticks from the {@code fall} instruction until the structure reaches
     * {@code groundY}, counted from the tick the fall begins.
     */
    public static double fallTicks(SiegeBossMotion motion, double fallStart, double groundY) {
        // A negative height is clamped to 0, so a fall that starts at or below ground takes zero
        // ticks and counts as landed at once. For example, a height of 17.5 gives sqrt(2 * 17.5 /
        // 0.035) = sqrt(1000), about 31.6 ticks.
        double height = motion.positionAt(fallStart).y - groundY;
        return Math.sqrt(2 * Math.max(0, height) / GRAVITY);
    }

    /** World position {@code nowTick} into the demise; frozen once it has landed. */
    public static Vec3 positionAt(SiegeBossMotion motion, double fallStart, double groundY, double nowTick) {
        // Time is clamped to [0, fall ticks], so the position stays at the start before fallStart
        // and freezes once the hull lands.
        double clamped = Math.min(Math.max(0, nowTick - fallStart), fallTicks(motion, fallStart, groundY));
        Vec3 from = motion.positionAt(fallStart);
        Vec3 heading = motion.headingAt(fallStart);
        // Keep moving forward along its heading while it drops.
        double travelled = motion.speed() * clamped * 0.6;
        // The clamp to groundY keeps rounding on the last tick from pushing the hull below ground.
        double y = Math.max(groundY, from.y - 0.5 * GRAVITY * clamped * clamped);
        return new Vec3(from.x + heading.x * travelled, y, from.z + heading.z * travelled);
    }

    /** Yaw is held from the tick the fall begins. */
    public static float yawAt(SiegeBossMotion motion, double fallStart) {
        return motion.yawAt(fallStart);
    }

    /**
     * Pitch through the whole demise. Not monotonic: it noses over while the
     * hull is falling, then eases back to level once it has landed.
     */
    public static float pitchAt(SiegeBossMotion motion, double fallStart, double groundY, double nowTick) {
        double sinceStart = Math.max(0, nowTick - fallStart);
        double total = fallTicks(motion, fallStart, groundY);
        float from = motion.pitchAt(fallStart);
        // The pitch reaches full nose-down after 30 ticks and then holds, even if the fall is
        // longer.
        float pitch = Mth.lerp((float) Math.min(1, sinceStart / PITCH_TICKS), from, NOSE_DOWN);
        if (sinceStart <= total) {
            return pitch;
        }
        // It has landed: come level from the pitch it had at impact.
        float noseDown = Mth.lerp((float) Math.min(1, total / PITCH_TICKS), from, NOSE_DOWN);
        return Mth.lerp((float) Math.min(1, (sinceStart - total) / SETTLE_TICKS), noseDown, 0);
    }

    /** Whether the hull has reached {@code groundY} at {@code nowTick}. */
    public static boolean landed(SiegeBossMotion motion, double fallStart, double groundY, double nowTick) {
        return nowTick - fallStart >= fallTicks(motion, fallStart, groundY);
    }

    /** Whether the hull has landed and lingered for {@link #LINGER_TICKS}. */
    public static boolean finished(SiegeBossMotion motion, double fallStart, double groundY, double nowTick) {
        // The demise is over 60 ticks after impact.
        return nowTick - fallStart >= fallTicks(motion, fallStart, groundY) + LINGER_TICKS;
    }

    private SiegeDeathFall() {
    }
}
