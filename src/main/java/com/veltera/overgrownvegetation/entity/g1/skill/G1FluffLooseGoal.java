/*
 * Spends one fluff to release a fluff ball that drifts with the wind. A 30-tick windup plays a
 * soft sound every 8 ticks. On tick 1 of the 10-tick release phase, the goal removes one fluff,
 * delays regrowth and calls G1FluffDrift.loose from head height, then stores the returned landing
 * point on the mob. Being on fire blocks the start and also interrupts the windup.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** 松开毛团：前摇后放出一颗毛团随风飞走（见 G1FluffDrift）。  */
public class G1FluffLooseGoal extends G1TechniqueGoal {

    /** 周围需保持平静的半径。  */
    static final double CALM_RADIUS = 8.0;
    /** 落点沉积量：germThreshold 的百分比。 */
    public static final double DEPOSIT_PERCENT = 15.0;
    /**
     * 2400 ticks, or 120 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN = 120 * 20;

    public G1FluffLooseGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[] {G1Move.LOOSE_WINDUP, G1Move.LOOSE},
                new int[] {30, 10});
    }

    @Override
    protected boolean ready() {
        // Every start condition needs a server level, because underSky takes a ServerLevel.
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return mob.fluff() > 0
                && !mob.m_6060_()
                && mob.calm(CALM_RADIUS)
                && SporeExposureTracker.underSky(level, mob);
    }

    @Override
    protected int aimUntil() {
        return 0; // 不瞄准：毛团随风飘走
    }

    @Override
    protected boolean interrupted() {
        // 着火时中断。
        return mob.m_6060_();
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected void onTick(int phase, int tick) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The windup sound plays on ticks 4, 12, 20 and 28 of the 30-tick windup.
        if (phase == 0 && tick % 8 == 4) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    SoundEvents.f_12591_, SoundSource.HOSTILE,
                    0.6F, 1.4F);
        }
        // Fluff is checked again here because it may have changed during the windup; without fluff
        // the ball is not released.
        if (phase == 1 && tick == 1 && mob.fluff() > 0) {
            mob.setFluff(mob.fluff() - 1);
            mob.delayFluffRegrow();
            Vec3 from = mob.m_20182_().m_82520_(0.0, mob.m_20206_(), 0.0);
            // 从头顶放出毛团，并记下落点。
            mob.setLastFluffLanding(G1FluffDrift.loose(level, from, DEPOSIT_PERCENT, mob.m_217043_()));
            level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                    SoundEvents.f_12639_, SoundSource.HOSTILE,
                    1.2F, 0.6F);
            level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                    SoundEvents.f_12291_, SoundSource.HOSTILE,
                    0.6F, 0.6F);
        }
    }
}
