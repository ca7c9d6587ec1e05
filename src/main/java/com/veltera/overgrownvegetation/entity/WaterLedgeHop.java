package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.effect.WaterRotTracker;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

/**
 * Ledge hop for group mobs stuck against a wall in water: a forward probe finds the lowest
 * lift with open, dry space, the mob is pushed up and forward, and the hop is held until it
 * clears that height and then carried forward until it lands or falls back into water.
 * Mobs immune to water rot don't hop.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class WaterLedgeHop {
    /** Lift heights tried above the current box, lowest first. */
    static final double[] LIFTS = {0.6, 0.9, 1.2, 1.6, 2.0};
    /** Forward probe offset. */
    static final double PROBE = 0.3;
    /** Forward shove applied on the hop frame and held over the rise. */
    static final double PUSH = 0.12;
    /** Ticks between hop attempts against a wall. */
    static final int HOP_INTERVAL = 8;
    /** Ticks a hop is held before it is given up on. */
    static final int HOLD_TICKS = 12;
    /** Upward speed cap once the lift height is cleared. */
    static final double OVER_RISE = 0.1;
    /**
     * Weak keys, so a mob that is gone drops out without an explicit remove.
     */
    private static final Map<PathfinderMob, Hop> HOPPING = new WeakHashMap<>();

    private static final class Hop {
        final double clearY, fx, fz, up;
        int ticksLeft = HOLD_TICKS;
        boolean cleared;

        Hop(double clearY, double fx, double fz, double up) {
            this.clearY = clearY;
            this.fx = fx;
            this.fz = fz;
            this.up = up;
        }
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof PathfinderMob mob) || mob.level().isClientSide()) return;
        if (!HOPPING.isEmpty()) {
            Hop hop = HOPPING.get(mob);
            if (hop != null) {
                // A mob mid-hop is driven by the hop until it ends.
                if (!continueHop(mob, hop)) HOPPING.remove(mob);
                // On the tick a hop ends, no new hop is tried.
                return;
            }
        }
        // Only a living mob with AI, in water and pressed against a wall, tries a hop,
        // staggered by its id.
        if (!mob.isInWater() || !mob.horizontalCollision || !mob.isAlive() || mob.isNoAi()) return;
        // floorMod keeps the result non-negative, so each mob tries once every 8 ticks at an
        // offset set by its id.
        if (Math.floorMod(mob.f_19797_ + mob.getId(), HOP_INTERVAL) != 0) return;
        // Only group members that aren't immune to water rot.
        if (MobGroup.of(mob) == null || WaterRotTracker.isWaterRotImmune(mob)) return;
        tryHop(mob);
    }

    /**
     * Probes the lifts ahead of the mob and starts a hop onto the first one with open, dry
     * space; false if none fits.
     */
    public static boolean tryHop(PathfinderMob mob) {
        float yaw = mob.getYRot() * Mth.DEG_TO_RAD;
        // Unit forward vector; yaw 0 gives (0, 1), facing +Z.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        AABB box = mob.getBoundingBox();
        for (double lift : LIFTS) {
            AABB probe = box.move(fx * PROBE, lift, fz * PROBE);
            // Lifts are tried lowest first, so the smallest lift with a dry, open box ahead wins.
            if (!mob.level().noCollision(mob, probe) || mob.level().containsAnyLiquid(probe)) continue;
            // The rise grows with the lift, capped at 0.75.
            Vec3 dm = mob.getDeltaMovement();
            // Example: a lift of 0.6 gives 0.4, 1.2 gives 0.55 and 2.0 reaches the cap of 0.75.
            double rise = Math.min(0.75, 0.25 + 0.25 * lift);
            // An upward speed already higher than the rise is kept.
            mob.setDeltaMovement(fx * PUSH, Math.max(dm.y, rise), fz * PUSH);
            // Marks the velocity as changed so it is sent to clients.
            mob.hasImpulse = true;
            // The hop counts as cleared once the feet reach the box bottom plus the lift.
            HOPPING.put(mob, new Hop(box.minY + lift, fx, fz, rise));
            return true;
        }
        return false;
    }

    private static boolean continueHop(PathfinderMob mob, Hop hop) {
        // Post-decrement: starting from 12, the hop drives at most 12 ticks and the 13th call ends
        // it.
        if (!mob.isAlive() || mob.isNoAi() || hop.ticksLeft-- <= 0) return false;
        Vec3 dm = mob.getDeltaMovement();
        if (!hop.cleared) {
            // Compares the feet Y with the target height.
            if (mob.getY() < hop.clearY) {
                // Keep pushing up and forward until the lift height is reached.
                mob.setDeltaMovement(hop.fx * PUSH, Math.max(dm.y, hop.up), hop.fz * PUSH);
                mob.hasImpulse = true;
                return true;
            }
            hop.cleared = true;
        }
        // Landing, or dropping back into water, ends the hop.
        if (mob.onGround() || mob.isInWater()) return false;
        // Over the ledge: keep moving forward without rising any further.
        mob.setDeltaMovement(hop.fx * PUSH, Math.min(dm.y, OVER_RISE), hop.fz * PUSH);
        mob.hasImpulse = true;
        return true;
    }

    private WaterLedgeHop() {}
}
