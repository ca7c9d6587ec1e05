/*
 * Ranged shot: ready() admits a live target 6 to 10 blocks away, and the base technique goal runs
 * windup, fire and recover phases of 5, 3 and 12 ticks. onTick plays a swell sound on windup tick
 * 3 and fires once on the first fire tick, where spit() launches one bolt along lockedYaw carrying
 * a 300 dose and 40 slow ticks.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * G1 的吐丝:目标距离 {@link #MIN_RANGE}~{@link #MAX_RANGE} 时,朝锁定方向射出一发
 * {@link G1RootsilkBolt},带孢子剂量与减速。
 */
public class G1SpitGoal extends G1TechniqueGoal {

    public static final double MIN_RANGE = 6.0;
    public static final double MAX_RANGE = 10.0;
    public static final int WINDUP = 5;           // 前摇 0.25s
    static final int AIM_UNTIL = 6;              // 前 6 tick 跟随目标转向
    public static final int COOLDOWN = 160;       // 8 秒
    public static final float SPEED = 1.2f;       // 弹速
    static final float SPREAD = 1.0f;
    public static final int SLOW_TICKS = 40;      // 命中后的减速时长
    public static final double DOSE = 300.0;      // 命中剂量

    public G1SpitGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[]{G1Move.SPIT_WINDUP, G1Move.SPIT, G1Move.SPIT_RECOVER},
                new int[]{WINDUP, 3, 12});
    }

    @Override
    protected boolean ready() {
        if (target == null || !target.m_6084_() || !mob.m_6779_(target)
                || !mob.m_21574_().m_148306_(target)) return false;
        double d = mob.m_20270_(target);
        return d >= MIN_RANGE && d <= MAX_RANGE;
    }

    @Override
    protected int aimUntil() {
        return AIM_UNTIL;   // 之后朝向锁定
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
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (phase == 0 && tick == 3) {   // 鼓囊声
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 0.8, mob.m_20189_(),
                    ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.7f, 0.6f);
        } else if (phase == 1 && tick == 1) {
            spit(level);
        }
    }

    private void spit(ServerLevel level) {
        Vec3 dir = Vec3.m_82498_(0, lockedYaw);
        // The muzzle sits 0.4 blocks ahead along the locked direction, at 95% of the mob's height.
        Vec3 from = mob.m_20182_().m_82520_(dir.f_82479_ * 0.4, mob.m_20206_() * 0.95, dir.f_82481_ * 0.4);
        double d = 8.0;   // 没有目标时的默认水平射程
        double flat = 0.0;
        if (target != null && target.m_6084_()) {
            // 按目标当前位置算水平距离与高差
            double tx = target.m_20185_() - from.f_82479_;
            double tz = target.m_20189_() - from.f_82481_;
            // Flooring at 1 keeps the horizontal part of the aim vector from shrinking to nothing
            // when the target is right above or below. With no live target, the 8-block default is
            // used and flat stays 0.
            d = Math.max(1.0, Math.sqrt(tx * tx + tz * tz));
            flat = target.m_20186_() + target.m_20206_() * 0.5 - from.f_82480_;   // 瞄准目标半身高
        }
        G1RootsilkBolt bolt = new G1RootsilkBolt(level, mob).setLoad(DOSE, SLOW_TICKS);  // 载荷:剂量 + 减速
        bolt.m_146884_(from);
        // The horizontal components follow the locked yaw scaled by range, not the target's side
        // offset. The vertical component is the height gap plus 0.035 per block, so 8 blocks with
        // a 1-block gap gives 1 + 0.28 = 1.28 against 8 horizontal.
        bolt.m_6686_(dir.f_82479_ * d, flat + d * 0.035, dir.f_82481_ * d, SPEED, SPREAD);
        level.m_7967_(bolt);
        mob.countRootsilkShot(bolt);

        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                SoundEvents.f_12098_, SoundSource.HOSTILE, 0.9f, 0.6f);
    }
}
