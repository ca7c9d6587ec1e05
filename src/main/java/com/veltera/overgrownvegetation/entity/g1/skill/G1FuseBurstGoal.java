/*
 * Bursts the mob's full spore pods at a close target. The goal starts only when the pods are full,
 * the fuse is unlocked, and a visible, attackable target is within 3 blocks. The fusing flag is
 * true from start until tick FUSE_TICKS of the fuse phase, so the target can break the goal by
 * moving beyond 5 blocks only during the fuse. On tick 2 of the burst phase it runs
 * G1SporeBlast.blast with this class's constants, then plays the burst sound and empties the pods.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** 孢子囊爆裂：目标靠近到 3 格内开始读条 → 脉动 → 爆开（走 G1SporeBlast 的同一个结算）。 */
public class G1FuseBurstGoal extends G1TechniqueGoal {

    /** 目标在此距离内才开始读条。  */
    static final double START_RANGE = 3.0;
    /** 读条中目标超出此距离即打断。  */
    static final double STOP_RANGE = 5.0;

    /**
     * Sets the fuse phase length, the aiming window and the pitch ramp of the pulse sounds.
     */
    public static final int FUSE_TICKS = 40;

    public static final int CORRUPT_RADIUS = 3;
    /**
     * This and the constants below are passed unchanged to G1SporeBlast.blast on the burst tick.
     */
    static final double CORRUPT_NOISE = 1.0;
    static final double AIR_PERCENT = 40.0;
    /** 剂量：中心、边缘、半径。  */
    public static final double DOSE_CENTER = 600.0;
    public static final double DOSE_EDGE = 200.0;
    public static final double DOSE_RADIUS = 4.0;
    public static final float DAMAGE = 4.0f;
    static final double KNOCKBACK = 0.6;

    /**
     * A short retry delay of 2 seconds.
     */
    static final int RETRY_COOLDOWN = 40;
    /** 脉动音序：间距越来越密。  */
    private static final int[] PULSES = {9, 19, 26, 32, 37};

    /**
     * True only while the fuse is counting down; it controls whether interrupted can fire.
     */
    private boolean fusing;

    public G1FuseBurstGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[] {G1Move.FUSE, G1Move.BURST},
                new int[] {FUSE_TICKS, 10});
    }

    @Override
    protected boolean ready() {
        return mob.podsFull()
                && mob.fuseUnlocked()
                && target != null && target.m_6084_()
                && mob.m_6779_(target)
                && mob.m_20270_(target) <= START_RANGE
                && mob.m_21574_().m_148306_(target);
    }

    @Override
    public void m_8056_() {
        // Set on every start so that each new attempt can be broken off again during its fuse.
        fusing = true;
        super.m_8056_();
    }

    /**
     * The start range of 3 and the stop range of 5 leave a margin, so a target that steps back a
     * little does not cancel the fuse.
     */
    @Override
    protected boolean interrupted() {
        // 读条期间目标离开 5 格就打断；读条结束后不再打断。
        return fusing
                && (target == null || !target.m_6084_() || mob.m_20270_(target) > STOP_RANGE);
    }

    @Override
    protected int aimUntil() {
        return FUSE_TICKS; // 读条全程对准
    }

    @Override
    protected int cooldown() {
        return RETRY_COOLDOWN;
    }

    @Override
    protected void onTick(int phase, int tick) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (phase == 0) {
            if (tick == 1) {
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        SoundEvents.f_11837_, SoundSource.HOSTILE,
                        1.0F, 0.5F);
            }
            // Pitch rises with the pulse tick: tick 9 gives 0.6 + 0.4·9/40 = 0.69, and tick 37
            // gives 0.97.
            for (int pulse : PULSES) {
                if (tick == pulse) {
                    level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.2, mob.m_20189_(),
                            ModSounds.G1_SAC_SWELL.get(),
                            SoundSource.HOSTILE,
                            0.6F, 0.6F + 0.4F * pulse / FUSE_TICKS);
                }
            }
            // From here on interrupted returns false, so the burst phase always runs once the fuse
            // completes.
            if (tick == FUSE_TICKS) {
                fusing = false;
            }
            return;
        }
        // 爆开：走 G1SporeBlast 的同一个结算。
        if (tick == 2) {
            // The blast is centred on the mob's feet and fires once, on tick 2 of the 10-tick
            // burst phase.
            G1SporeBlast.blast(level, mob, mob.m_20182_(),
                    CORRUPT_RADIUS, CORRUPT_NOISE, AIR_PERCENT,
                    DOSE_CENTER, DOSE_EDGE, DOSE_RADIUS, DAMAGE, KNOCKBACK);
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    ModSounds.G1_SAC_BURST.get(),
                    SoundSource.HOSTILE, 1.3F, 0.6F);
            mob.burstPods(); // 孢子囊迸裂
        }
    }
}
