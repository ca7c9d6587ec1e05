package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a stuck overgrown invader to a detour spot around whatever blocks its way.
 *
 * <p>Once the mob reports itself stuck, this goal tries spots at {@link #DETOUR_ANGLES}
 * off the blocked direction (either side, random side first), falling back to any land
 * position nearby. If nothing is found it clears the stuck flag and retries after
 * {@link #RETRY_DELAY} ticks. Swarm followers, mobs that prefer digging, and mobs busy
 * with another action are left alone.</p>
 */
public class InvaderUnstickGoal extends Goal {
    /** Ticks before giving up on reaching the detour. */
    private static final int MAX_TICKS = 60;
    /** Cooldown before trying again. */
    private static final int RETRY_DELAY = 20;
    /** Vertical search range for the detour spot. */
    private static final int DETOUR_VERTICAL = 4;

    private static final double SPEED_MODIFIER = 1.0;

    /** Yaw offsets from the blocked direction to try, in order. */
    private static final float[] DETOUR_ANGLES = {90.0f, 135.0f, 180.0f};
    /** Cone around the chosen direction within which a detour spot may lie. */
    private static final double DETOUR_CONE = Math.PI / 4.0;

    private final AbstractOvergrownInvaderEntity mob;
    private int ticks;
    private int nextAllowedTick;
    private Vec3 detour;

    public InvaderUnstickGoal(AbstractOvergrownInvaderEntity mob) {
        this.mob = mob;
        // Only MOVE is claimed, so look and jump goals keep running during the detour.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The tickCount check enforces the RETRY_DELAY cooldown set in stop() or after a failed
        // search.
        if (!mob.isStuck() || mob.f_19797_ < nextAllowedTick) return false;
        if (SwarmMember.isFollower(mob)) return false;
        if (mob.prefersDiggingWhenStuck()) return false;
        // A non-zero action state means another action, such as a water leap, owns the mob.
        if (mob.getActionState() != 0) return false;

        detour = findDetour();
        if (detour == null) {
            // Nowhere to go: drop the stuck state and try again later.
            mob.clearStuck();
            nextAllowedTick = mob.f_19797_ + RETRY_DELAY;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return ticks <= MAX_TICKS
                && !mob.getNavigation().isDone()
                && mob.getActionState() == 0
                && !SwarmMember.isFollower(mob);
    }

    @Override
    public void start() {
        // Drop the current path and walk to the detour spot.
        mob.clearStuck();
        ticks = 0;
        mob.getNavigation().stop();
        mob.getNavigation().moveTo(detour.x, detour.y, detour.z, SPEED_MODIFIER);
    }

    @Override
    public void stop() {
        detour = null;
        mob.clearStuck();
        // The cooldown applies after every run, successful or not.
        nextAllowedTick = mob.f_19797_ + RETRY_DELAY;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every tick, so ticks counts real game ticks against MAX_TICKS.
        return true;
    }

    @Override
    public void tick() {
        ticks++;
    }

    /** A ground spot around the obstacle, or {@code null} if even the last resort finds none. */
    private Vec3 findDetour() {
        Vec3 blocked = blockedDirection();
        int radius = OvergrownVegetationConfig.COMMON.invaderUnstickRadius.get();
        double side = mob.getRandom().nextBoolean() ? 1.0 : -1.0;
        for (float angle : DETOUR_ANGLES) {
            // Tries the random side first, then the mirror angle.
            for (double s : new double[] {side, -side}) {
                Vec3 dir = rotate(blocked, angle * s);
                // Aims radius blocks out along the rotated direction; the search then picks a spot
                // within DETOUR_CONE of that bearing.
                Vec3 pos = mob.position().add(dir.scale(radius));
                Vec3 found = DefaultRandomPos.getPosTowards(mob, radius, DETOUR_VERTICAL, pos, DETOUR_CONE);
                if (found != null) return found;
                if (angle >= 180.0f) break; // one direction is the same as the other
            }
        }
        // This last resort ignores direction entirely.
        return LandRandomPos.getPos(mob, radius, DETOUR_VERTICAL);
    }

    private static Vec3 rotate(Vec3 dir, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Rotation about the vertical axis; Y is dropped. For example, (1,0,0) at 90 degrees gives
        // (0,0,1).
        return new Vec3(dir.x * cos - dir.z * sin, 0.0, dir.x * sin + dir.z * cos);
    }

    /** The horizontal direction the mob was trying to travel, i.e. the one to steer around. */
    private Vec3 blockedDirection() {
        Path path = mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            Vec3 flat = new Vec3(next.x - mob.getX(), 0.0, next.z - mob.getZ());
            // A horizontal offset under 0.01 blocks has no usable direction, so it falls back to
            // the look angle, then to +X.
            if (flat.lengthSqr() > 1.0E-4) return flat.normalize();
        }
        Vec3 look = mob.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() > 1.0E-4 ? flat.normalize() : new Vec3(1, 0, 0);
    }
}
