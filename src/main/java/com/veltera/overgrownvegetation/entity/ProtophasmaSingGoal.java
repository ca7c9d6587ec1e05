/*
 * Makes an idle Protophasma stand still and chirp for a while. canUse requires the cooldown
 * against f_19797_ to have passed, footing, no attacker or target, a finished path and a 1-in-120
 * roll on each check. start draws a duration and sets action state 1, tick pins horizontal
 * movement and plays chirps, and stop restores state 0 and draws the next cooldown.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Protophasma occasionally stops and sings while undisturbed: a random idle
 * action that ends as soon as it gets hurt. Uses action state 1 (sing).
 */
public class ProtophasmaSingGoal extends Goal {

    private static final int MIN_SING_TICKS = 60;
    private static final int MAX_SING_TICKS = 140;
    private static final int MIN_COOLDOWN = 200;
    private static final int MAX_COOLDOWN = 500;
    private static final int CHIRP_INTERVAL = 18;
    private static final int CHIRP_FIRST = 6;

    private final ProtophasmaEntity mob;

    private int singTicksLeft;
    private int singTicks;
    private int nextSingTime;

    public ProtophasmaSingGoal(ProtophasmaEntity mob) {
        this.mob = mob;
        // LOOK is not claimed, so other goals can still turn the head while it sings.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (mob.f_19797_ < nextSingTime) return false;
        if (!mob.onGround() || mob.isInWaterOrBubble()) return false;
        if (mob.getLastHurtByMob() != null || mob.getTarget() != null) return false;
        if (!mob.getNavigation().isDone()) return false; // only while not moving
        return mob.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return singTicksLeft > 0 && mob.getLastHurtByMob() == null;
    }

    @Override
    public void start() {
        // nextInt(81) returns 0–80, so a song lasts 60–140 ticks inclusive.
        singTicksLeft = MIN_SING_TICKS + mob.getRandom().nextInt(MAX_SING_TICKS - MIN_SING_TICKS + 1);
        singTicks = 0;
        mob.getNavigation().stop();
        mob.setActionState(1);
    }

    @Override
    public void stop() {
        mob.setActionState(0);
        // Sets a cooldown of 200–500 ticks however the song ended, including when damage cut it
        // short.
        nextSingTime = mob.f_19797_ + MIN_COOLDOWN + mob.getRandom().nextInt(MAX_COOLDOWN - MIN_COOLDOWN + 1);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        mob.getNavigation().stop();
        Vec3 delta = mob.getDeltaMovement();
        // Zeroing x and z on every tick while keeping y lets gravity act but stops any drift from
        // knockback or leftover motion.
        mob.setDeltaMovement(0.0, delta.y, 0.0);
        // Chirps fall on singTicks 6, 24, 42 and so on. A 60-tick song runs singTicks 0–59 and so
        // chirps three times. Pitch varies between 1.5 and 1.8.
        if (singTicks >= CHIRP_FIRST && (singTicks - CHIRP_FIRST) % CHIRP_INTERVAL == 0) {
            mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    ModSounds.PHALANGIOTARBUS_IDLE.get(), SoundSource.NEUTRAL, 0.5F,
                    1.5F + mob.getRandom().nextFloat() * 0.3F);
        }
        singTicks++;
        singTicksLeft--;
    }
}
