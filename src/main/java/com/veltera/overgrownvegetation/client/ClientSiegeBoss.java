package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.network.SiegeBossStatePayload;
import com.veltera.overgrownvegetation.network.SiegeBossStatePayload.BeamState;
import com.veltera.overgrownvegetation.network.SiegeBossStatePayload.TentacleVolley;
import com.veltera.overgrownvegetation.siege.SiegeBossMotion;
import com.veltera.overgrownvegetation.siege.SiegeDeathFall;
import com.veltera.overgrownvegetation.siege.TitanicaKinematics;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client mirror of the server's siege boss. The boss's position, yaw and pitch
 * are computed locally from the shared {@link SiegeBossMotion} at the client's
 * own animation time; the server pushes snapshots carrying the motion
 * parameters, the clock, health, the flower and tentacle beam states, the
 * tentacle volley, the death state and the neck angles.
 *
 * <ul>
 *   <li>{@code flower}/{@code tentacle} — which beam stage is up, with its
 *       durations and elapsed time, so renderers can derive stage progress
 *       from their own clock;</li>
 *   <li>{@code neckYaw}/{@code neckPitch} — the neck is eased locally toward
 *       the flower target while the flower is active and back to centre while
 *       it is idle; the server's angles are only taken over on the first
 *       snapshot or when they differ by more than
 *       {@link #NECK_RESYNC_THRESHOLD}.</li>
 * </ul>
 *
 * Death is carried by {@code deathAt} plus the ground height; the fall is
 * recomputed from the shared path by {@link SiegeDeathFall}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientSiegeBoss {

    private ClientSiegeBoss() {}

    /** Difference (degrees) between a snapshot's neck angles and the eased
     *  ones beyond which the eased neck snaps to the snapshot. */
    private static final float NECK_RESYNC_THRESHOLD = 12.0F;

    private static boolean active;
    /**
     * Placeholder used before the first snapshot, in onPayload's argument order: centre at the
     * origin, radius 1, altitude 0, speed 0, approach 0, min radius 1.
     */
    private static SiegeBossMotion motion = new SiegeBossMotion(0, 0, 0, 1, 0, 0, 0, 1);
    /** The client's animation clock, set from each snapshot and advanced once
     *  per client tick. */
    private static double elapsed;
    private static float scale = 1;
    private static float health;
    private static float maxHealth;

    private static BeamState flower = BeamState.IDLE;
    /** Ticks spent in the current {@link #flower} stage: taken from each
     *  snapshot, then counted up once per client tick. Kept separate from
     *  {@link #elapsed}, which is the motion clock. */
    private static double flowerElapsed;

    private static BeamState tentacle = BeamState.IDLE;
    private static double tentacleElapsed;
    /** Volley shape, copied verbatim from the server. */
    private static TentacleVolley volley = TentacleVolley.EMPTY;

    /** Animation time of death, −1 while alive. */
    private static float deathAt = -1.0F;
    private static float deathGroundY;

    /** Eased neck state the renderer draws, for partial-tick interpolation. */
    private static float neckYaw;
    private static float neckYawO;
    private static float neckPitch;
    private static float neckPitchO;

    /**
     * How many real Dorga Archelaus Titanica entities are in the client level
     * right now, maintained by {@link #onEntityJoinLevel}/{@link #onEntityLeaveLevel}.
     */
    private static int loadedEntities;

    /** Applies a pushed snapshot. An inactive snapshot clears the state. The
     *  neck angles are only taken over on the first snapshot or past
     *  {@link #NECK_RESYNC_THRESHOLD}; everything else is refreshed each time. */
    public static void onPayload(SiegeBossStatePayload payload) {
        if (!payload.active()) {
            clear();
            return;
        }
        motion = new SiegeBossMotion(payload.centerX(), payload.centerY(), payload.centerZ(),
                payload.radius(), payload.altitude(), payload.speed(),
                payload.approach(), payload.minRadius());
        // The local clock restarts from the server's value on every snapshot; between snapshots
        // only onClientTick advances it.
        elapsed = payload.elapsed();
        scale = payload.scale();
        health = payload.health();
        maxHealth = payload.maxHealth();
        flower = payload.flower();
        // The stage clocks come from each beam state's own elapsed time, not from the motion
        // clock.
        flowerElapsed = payload.flower().elapsed();
        tentacle = payload.tentacle();
        tentacleElapsed = payload.tentacle().elapsed();
        volley = payload.volley();
        deathAt = payload.deathAt();
        deathGroundY = payload.deathGroundY();
        // Keep the locally eased neck unless this is the first snapshot or the
        // server's angles are too far off.
        if (!active || Math.abs(payload.neckYaw() - neckYaw) > NECK_RESYNC_THRESHOLD
                || Math.abs(payload.neckPitch() - neckPitch) > NECK_RESYNC_THRESHOLD) {
            neckYaw = neckYawO = payload.neckYaw();
            neckPitch = neckPitchO = payload.neckPitch();
        }
        // Set last so that the neck check above still sees whether this is the first snapshot
        // since a clear.
        active = true;
    }

    /** Advances the clocks and eases the neck, once per client tick; nothing
     *  advances while the game is paused. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no active snapshot there is nothing to advance.
        if (!active) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            // No level left to animate in.
            clear();
            return;
        }
        // Pausing freezes every clock and the neck, so nothing jumps ahead on resume.
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        // Each clock gains exactly one tick per unpaused client tick until the next snapshot
        // overwrites it.
        elapsed++;
        flowerElapsed++;
        tentacleElapsed++;

        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        // While the flower is idle the neck returns to centre; in any other
        // stage it aims at the flower's target.
        boolean resting = flower.phase() == 0;
        // The aim uses the pose at partial tick 0, the current whole tick; aim[0] is yaw and
        // aim[1] is pitch.
        float[] aim = resting ? new float[] {0, 0}
                : TitanicaKinematics.neckOffsets(position(0), yaw(0), pitch(0), scale,
                        flower.target());
        // Separate configured speeds for returning and following.
        float ease = (float) (resting ? config.siegeNeckReturnSpeed.get().doubleValue()
                : config.siegeNeckFollowSpeed.get().doubleValue());
        // Keep last tick's angles before easing, so the partial-tick lerp runs from the previous
        // tick to this one.
        neckYawO = neckYaw;
        neckPitchO = neckPitch;
        // Exponential ease: with ease 0.2 and a target of 10 degrees from 0, the neck goes 2, then
        // 3.6, then 4.88. An ease of 1 snaps at once; 0 freezes the neck.
        neckYaw += (aim[0] - neckYaw) * ease;
        neckPitch += (aim[1] - neckPitch) * ease;
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only entities in the client level are counted; server-side joins are ignored.
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof DorgaArchelausTitanicaEntity) {
            loadedEntities++;
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof DorgaArchelausTitanicaEntity) {
            // Floored at 0, so an unmatched leave event cannot drive the count negative.
            loadedEntities = Math.max(0, loadedEntities - 1);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // The count restarts at zero for the next session.
        loadedEntities = 0;
    }

    /** Is at least one real Dorga Archelaus Titanica currently in the client level? */
    public static boolean realEntityLoaded() {
        return loadedEntities > 0;
    }

    /**
     * Only the active flag, beams, volley, death and neck are reset. Motion, clock, scale and
     * health keep their last values until the next active snapshot replaces them.
     */
    public static void clear() {
        active = false;
        // Beams drop together with the body.
        flower = BeamState.IDLE;
        tentacle = BeamState.IDLE;
        volley = TentacleVolley.EMPTY;
        deathAt = -1.0F;
        // A centred neck, together with active being false, makes the next snapshot take the
        // server's angles outright.
        neckYawO = neckYaw = 0.0F;
        neckPitchO = neckPitch = 0.0F;
    }

    public static boolean isActive() {
        return active;
    }

    public static SiegeBossMotion motion() {
        return motion;
    }

    public static float scale() {
        return scale;
    }

    public static float health() {
        return health;
    }

    public static float maxHealth() {
        return maxHealth;
    }

    /** The animation clock in partial-tick precision. */
    public static double elapsed(float partialTicks) {
        return elapsed + partialTicks;
    }

    /**
     * -1 means alive; any non-negative value, including 0, is the animation time of death.
     */
    public static boolean isDying() {
        return deathAt >= 0.0F;
    }

    // --- Geometry at a (possibly fractional) animation time --------------------
    //
    // While dying, the pose follows the death fall; otherwise the shared motion.

    public static Vec3 position(float partialTicks) {
        double time = elapsed(partialTicks);
        // While dying the pose depends on deathAt and the ground height as well as the clock.
        return isDying() ? SiegeDeathFall.positionAt(motion, deathAt, deathGroundY, time)
                : motion.positionAt(time);
    }

    public static float yaw(float partialTicks) {
        // While dying, yaw depends only on the death time, not on the current clock.
        return isDying() ? SiegeDeathFall.yawAt(motion, deathAt)
                : motion.yawAt(elapsed(partialTicks));
    }

    public static float pitch(float partialTicks) {
        double time = elapsed(partialTicks);
        return isDying() ? SiegeDeathFall.pitchAt(motion, deathAt, deathGroundY, time)
                : motion.pitchAt(time);
    }

    /** The neck's eased rotation, interpolated by partial tick; the same
     *  angles {@link #flowerPosition} passes to
     *  {@link TitanicaKinematics#flowerPosition}. */
    public static float neckYaw(float partialTicks) {
        // Interpolates from the previous tick's eased angle to the current one.
        return Mth.lerp(partialTicks, neckYawO, neckYaw);
    }

    public static float neckPitch(float partialTicks) {
        return Mth.lerp(partialTicks, neckPitchO, neckPitch);
    }

    /** Where the flower is right now in world coordinates, from the body pose
     *  and the eased neck angles. */
    public static Vec3 flowerPosition(float partialTicks) {
        return TitanicaKinematics.flowerPosition(position(partialTicks),
                yaw(partialTicks), pitch(partialTicks), scale,
                neckYaw(partialTicks), neckPitch(partialTicks));
    }

    public static int flowerPhase() {
        return flower.phase();
    }

    /** The full flower stage state. */
    public static BeamState flower() {
        return flower;
    }

    /** Stage progress in 0..1 from the client's own per-stage tick count. */
    public static float flowerProgress(float partialTicks) {
        return progress(flower, flowerElapsed + partialTicks);
    }

    public static int tentaclePhase() {
        return tentacle.phase();
    }

    public static BeamState tentacle() {
        return tentacle;
    }

    public static TentacleVolley volley() {
        return volley;
    }

    public static float tentacleProgress(float partialTicks) {
        return progress(tentacle, tentacleElapsed + partialTicks);
    }

    /** Time on the tentacle's own stage clock, in partial-tick precision. */
    public static double tentacleElapsed(float partialTicks) {
        return tentacleElapsed + partialTicks;
    }

    /**
     * Fraction of the current stage's duration that has passed, clamped to
     * 0..1: phase 1 uses the charge duration, 2 the fire duration, 3 the
     * recover duration, anything else 1 tick. The duration is floored at 1 so
     * the division never sees zero.
     */
    private static float progress(BeamState state, double elapsedTicks) {
        // Idle (phase 0) and unknown phases use 1 tick, so their progress reaches 1 after a single
        // tick.
        int duration = switch (state.phase()) {
            case 1 -> state.chargeTicks();
            case 2 -> state.fireTicks();
            case 3 -> state.recoverTicks();
            default -> 1;
        };
        // Example: charge 40 ticks and 10.5 ticks elapsed give 0.2625. Elapsed time beyond the
        // duration stays at 1.
        return (float) Mth.clamp(elapsedTicks / Math.max(1, duration), 0.0, 1.0);
    }
}
