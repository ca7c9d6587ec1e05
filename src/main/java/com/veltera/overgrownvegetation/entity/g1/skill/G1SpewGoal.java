/*
 * Close-range cone spray: ready() admits a live target 1 to 3.2 blocks away inside a 90° frontal
 * arc, and the base technique goal then runs phases of 4, 30 and 14 ticks with a cooldown value of
 * 200. During the active phase, onTick releases a cone puff along lockedYaw every 10 ticks, and
 * the first puff also adds a field emission and a roar.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.voice.G1Voice;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * G1 的大口一喷(技能设计{@code spew})。<b>蓄力期间锁定朝向,向正前方扇形喷孢子</b>:
 * 纵深 {@link #LENGTH} 块、水平半角 {@link #HALF_ANGLE}。每 {@link #PULSE_TICKS} tick 一波,
 * 每波由 {@link G1SporeCone#puff} 吐出。
 * 只在目标距离 {@link #MIN_RANGE}~{@link #MAX_RANGE} 且位于正前方 {@link #FRONT_DEG} 内时出手。
 * phase0(windup 4)=扬囊音+蓄力,phase1(active 30)=持续吐,phase2(recover 14)=收囊。
 */
public class G1SpewGoal extends G1TechniqueGoal {

    static final double MIN_RANGE = 1.0;
    static final double MAX_RANGE = 3.2;
    static final float FRONT_DEG = 45.0f;          // 目标须在正前方这个角度内才出手
    static final double LENGTH = 3.0;
    static final double HALF_ANGLE = 30.0;         // 喷雾扇形的水平半角
    static final double DOSE_PER_SECOND = 150.0;   // 每秒剂量,按波分摊
    static final int PULSE_TICKS = 10;             // 每 0.5s 一波
    static final double AIR_PERCENT = 2.0;         // 首波往孢子场补的百分比
    static final int COOLDOWN = 200;               // 10 秒

    public G1SpewGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[]{G1Move.SPEW_WINDUP, G1Move.SPEW, G1Move.SPEW_RECOVER}, new int[]{4, 30, 14});
    }

    @Override
    protected boolean ready() {
        if (target == null || !target.m_6084_() || !mob.m_6779_(target)
                || !mob.m_21574_().m_148306_(target)) return false;
        double d = mob.m_20270_(target);
        if (d < MIN_RANGE || d > MAX_RANGE) return false;
        // atan2 of the z and x offsets gives the target's bearing, and the 90° shift and the mob's
        // yaw turn it into an angle off the facing, which must stay within 45°. For example, a
        // target straight along +z gives 90 - 90 = 0, so a yaw of 30 leaves it 30° off, which
        // passes.
        float desired = (float) (Mth.m_14136_(target.m_20189_() - mob.m_20189_(),
                target.m_20185_() - mob.m_20185_()) * Mth.RAD_TO_DEG);
        return Math.abs(Mth.m_14177_(desired - 90.0F - mob.m_146908_())) <= FRONT_DEG;
    }

    @Override
    protected int aimUntil() {
        return 25;   // 前 25 tick 跟随目标转向,之后朝向锁定
    }

    @Override
    protected float turnRate() {
        return 18.0f;   // 每 tick 最多转 18°
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected void onTick(int phase, int tick) {
        if (phase == 0 && tick == 2) {   // 蓄力时的鼓囊声
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 0.4, mob.m_20189_(),
                    ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.6f, 0.7f);
        }
        // Pulses fire on active-phase ticks where tick % 10 is 1, which is ticks 1, 11 and 21 of a
        // 30-tick phase counted from 1. Each pulse carries 150 × 10 / 20 = 75 dose, the per-second
        // rate split over two pulses a second.
        if (phase != 1 || tick % PULSE_TICKS != 1
                || !(mob.m_9236_() instanceof ServerLevel level)) return;
        G1SporeCone.puff(level, mob, lockedYaw, LENGTH, HALF_ANGLE, DOSE_PER_SECOND * PULSE_TICKS / 20.0, 0.0);
        if (tick == 1) {   // 首波往孢子场补一点,并发出吼声
            SporeFieldServer.emitPoint(level, mob.m_20183_(),
                    AIR_PERCENT / 100.0 * DesignData.sporeField().fullAt());
            G1Voice.playAt(level, mob.m_20185_(), mob.m_20186_() + 0.6, mob.m_20189_(), mob.species(),
                    SoundEvents.f_11753_, 0.6f, 0.5f);
        }
    }
}
