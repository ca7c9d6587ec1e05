/*
 * Runs a teleport technique for a DevelopedParasitized mob as a chain of timed moves: GAZE,
 * TELEPORT_WINDUP and TELEPORT_IN when gaze is set, otherwise only the last two. ready picks a
 * reason and stores it in why, and m_8056_ consumes the mob's trigger and gazer and books the next
 * teleport delay. onTick plays the cues, picks a destination on the last wind-up tick and blinks
 * there. The why value set in ready steers both the destination and whether soil is planted after
 * arrival, so ready has to run before m_8056_ and onTick.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class G1TeleportGoal extends G1TechniqueGoal {

    public static final int WINDUP = 15;
    public static final int GAZE = 10;
    public static final int ARRIVE = 5;
    /**
     * Added to the wind-up ticks when the next teleport is booked, so the booked delay is 145 with
     * gaze and 135 without.
     */
    public static final int COOLDOWN = 120;
    public static final double FAR_RANGE = 12.0;
    static final double HURT_NEAR = 6.0;
    /**
     * Ticks the mob must have held its carried entity before a plant teleport can be chosen.
     */
    public static final int CARRY_BEFORE_PLANT = 100;
    /**
     * Delay passed to delayPlant when a plant teleport finds no landing spot.
     */
    static final int PLANT_RETRY = 300;

    private final boolean gaze;
    private @Nullable Why why;
    private boolean moved;

    /**
     * Reason for the current teleport. Without gaze, the reasons are tried in priority order:
     * PLANT, HURT, FAR.
     */
    private enum Why { GAZE, PLANT, HURT, FAR }

    public G1TeleportGoal(DevelopedParasitized mob, boolean gaze) {
        super(mob,
                gaze ? new G1Move[]{G1Move.GAZE, G1Move.TELEPORT_WINDUP, G1Move.TELEPORT_IN}
                        : new G1Move[]{G1Move.TELEPORT_WINDUP, G1Move.TELEPORT_IN},
                gaze ? new int[]{GAZE, WINDUP, ARRIVE} : new int[]{WINDUP, ARRIVE});
        this.gaze = gaze;
    }

    @Override
    protected boolean ready() {
        if (!mob.teleportReady()) {
            return false;
        }
        if (gaze) {
            if (mob.gazer() == null) {
                return false;
            }
            why = Why.GAZE;
            return true;
        }
        // Planting wins over the other reasons, but only while the corruption switch is not off.
        if (mob.carried() != null && mob.carriedTicks() >= CARRY_BEFORE_PLANT && !CorruptionSwitch.isOff()) {
            why = Why.PLANT;
        } else if (mob.peekTeleportTrigger()) {
            why = Why.HURT;
        } else if (target != null && target.m_6084_() && mob.m_6779_(target)
                && mob.m_20270_(target) > mob.farRange()) {
            why = Why.FAR;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected int aimUntil() {
        // Sum of the move lengths before TELEPORT_IN: 25 with gaze, 15 without.
        return gaze ? GAZE + WINDUP : WINDUP;
    }

    @Override
    protected int cooldown() {
        // Returns zero because this goal's delay is booked on the mob through markTeleportUsed.
        return 0;
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        moved = false;
        // Consumes the trigger that ready only peeked at, even when PLANT or FAR won.
        mob.takeTeleportTrigger();
        if (why == Why.GAZE) {
            LivingEntity gazer = mob.takeGazer();
            if (gazer != null) {
                target = gazer;
                if (mob.m_6779_(gazer)) {
                    mob.m_6710_(gazer);
                }
            }
        }
        mob.markTeleportUsed(COOLDOWN + (gaze ? GAZE : 0) + WINDUP);
    }

    @Override
    protected void onTick(int index, int tick) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Position of the wind-up move in the chain: 1 when the gaze move comes first, else 0.
        int windup = gaze ? 1 : 0;
        if (gaze && index == 0 && tick == 1) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20188_(), mob.m_20189_(),
                    SoundEvents.f_11851_, SoundSource.HOSTILE, 0.8F, 0.6F);
        }
        if (index == windup) {
            if (tick == 1) {
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.5, mob.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.HOSTILE, 0.5F, 0.5F);
            }
            level.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(),
                    mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(), 5, 0.25, 0.9, 0.25, 0.4);
            // The destination is picked on the final wind-up tick. A failed plant teleport pushes
            // planting back by PLANT_RETRY rather than retrying at once.
            if (tick == WINDUP) {
                Vec3 spot = destination(level);
                if (spot != null) {
                    G1Blink.go(mob, spot);
                    moved = true;
                } else if (why == Why.PLANT) {
                    mob.delayPlant(PLANT_RETRY);
                }
            }
        } else if (index == windup + 1 && tick == 3 && moved && why == Why.PLANT) {
            mob.plantSoil();
        }
    }

    private @Nullable Vec3 destination(ServerLevel level) {
        double min = mob.teleportMin();
        double max = mob.teleportMax();
        // A null reason is treated as HURT.
        Why reason = why == null ? Why.HURT : why;
        if (reason == Why.PLANT) {
            // Candidate spots are scored 0.0 on corrupted ground and 1.0 elsewhere.
            return G1Blink.pickAround(mob, min, max,
                    pos -> G1TeleportGoal.corruptedGround(level, pos) ? 0.0 : 1.0, 6);
        }
        // Gaze and far teleports land near the target. A hurt teleport does so only when the
        // target is more than HURT_NEAR (6) blocks away. Otherwise, or if no spot near the target
        // is found, a spot around the mob is used.
        if (target != null && target.m_6084_() && (reason == Why.GAZE || reason == Why.FAR
                || mob.m_20270_(target) > HURT_NEAR)) {
            Vec3 nearSpot = G1Blink.pickNear(mob, target.m_20182_(), min, max);
            if (nearSpot != null) {
                return nearSpot;
            }
        }
        return G1Blink.pickAround(mob, min, max, null, 1);
    }

    static boolean corruptedGround(ServerLevel level, BlockPos pos) {
        return OvergrownLayerData.isCorruptedCell(level, pos, level.m_8055_(pos));
    }

    public boolean gaze() {
        return gaze;
    }
}
