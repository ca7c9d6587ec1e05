/*
 * Grabs a target and teleports away with it, across four phases: windup (14 ticks), grab (3), hold
 * (20) and teleport (5). On grab tick 2, reaches checks distance, line of sight, the facing cone
 * and blocking. A hit stores the target in held; a miss sets missed. During hold, each tick pulls
 * the target to a point in front of the mob. The target is let go if it dies, moves too far, or
 * the mob takes RELEASE_DAMAGE. On the last hold tick, carryAlong teleports both. The missed and
 * released flags end the goal through interrupted, and stop clears the state and locks the root
 * skills for ROOT_LOCKOUT ticks.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** 抓取：前摇后钳住近处的目标，拽到身前按住，按满时长后带着目标瞬移。 */
public class G1GrabGoal extends G1TechniqueGoal {

    /** 抓取距离（格）的缺省值，实际走 range()。  */
    public static final double RANGE = 5.0;
    /**
     * Length of the windup phase; the second phase opens with the grab check.
     */
    public static final int WINDUP = 14;
    /**
     * Aiming runs until tick 16, 2 ticks past the 14-tick windup, so the yaw keeps tracking into
     * the grab phase.
     */
    static final int AIM_UNTIL = 16;
    /** 按住时长（tick）。 */
    public static final int HOLD = 20;
    /**
     * 300 ticks, or 15 seconds.
     */
    public static final int COOLDOWN = 15 * 20;
    /** 按住期间受到的伤害累计到此即松开。 */
    public static final float RELEASE_DAMAGE = 6f;
    /** 命中锥：朝向左右各 50° 内算钳住。 */
    static final float CONE_DEG = 50f;
    /** 目标距离超过此值即松开（格）。  */
    static final double BREAK_DISTANCE = 6.0;
    /** 挂点：身前 1.3 格。  */
    static final double HOLD_AHEAD = 1.3;
    /** 结束后锁住根技能的时长（tick）。  */
    public static final int ROOT_LOCKOUT = 80;

    /**
     * The entity actually caught; it stays null when the grab misses.
     */
    @Nullable private LivingEntity held;
    /**
     * missed and released are the two ways the goal ends early; both are reset on each start.
     */
    private boolean missed;
    private boolean released;

    /** 抓取距离从设计数据读取，缺省 RANGE。  */
    static double range() {
        // Read on every call, so changes to the design data take effect on the next check without
        // a restart.
        return DesignData.actions().num("developed_parasitized_enderman", "grab", "range", RANGE);
    }

    public G1GrabGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[] {G1Move.GRAB_WINDUP, G1Move.GRAB, G1Move.GRAB_HOLD, G1Move.TELEPORT_IN},
                new int[] {WINDUP, 3, HOLD, 5});
    }

    @Override
    protected boolean ready() {
        // Besides the usual target checks, the goal waits until the root skills are ready, which
        // the lockout in stop delays.
        return mob.rootSkillReady()
                && target != null && target.m_6084_()
                && mob.m_6779_(target)
                && !target.m_20159_()   // 骑乘中抓不到
                && mob.m_20270_(target) <= range()
                && mob.m_21574_().m_148306_(target);
    }

    @Override
    protected int aimUntil() {
        return AIM_UNTIL;
    }

    @Override
    protected float turnRate() {
        return 18f;
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected boolean interrupted() {
        // Ends the goal on a missed grab, a dropped hold, or a teleport with no landing spot.
        return missed || released;
    }

    @Override
    public void m_8056_() {
        // super runs first and the fields are reset after it, so each attempt starts with no
        // holder and a zero damage tally.
        super.m_8056_();
        held = null;
        missed = false;
        released = false;
        mob.resetGrabDamage(null);
    }

    @Override
    public void m_8041_() {
        // 结束时清空抓取状态，并锁住根技能一段时间。
        super.m_8041_();
        held = null;
        mob.resetGrabDamage(null);
        mob.lockRootSkills(ROOT_LOCKOUT);
    }

    @Override
    protected void onTick(int phase, int tick) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (phase == 0) {
            // 前摇音效。
            if (tick == 2) {
                // Plays on windup tick 2.
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.6, mob.m_20189_(),
                        SoundEvents.f_144152_,
                        SoundSource.HOSTILE, 0.9F, 0.6F);
            }
        } else if (phase == 1) {
            if (tick == 2) {
                // The grab is checked once, on tick 2 of the 3-tick grab phase, against the yaw
                // locked during aiming.
                if (reaches(target)) {
                    held = target;
                    mob.resetGrabDamage(held); // 换了抓取对象，累计清零
                    level.m_6263_(null, held.m_20185_(), held.m_20186_(), held.m_20189_(),
                            SoundEvents.f_144086_,
                            SoundSource.HOSTILE, 1.0F, 0.6F);
                } else {
                    missed = true;
                }
            }
        } else if (phase == 2) {
            // A hold phase with nothing held is treated as a miss.
            if (held == null) {
                missed = true;
                return;
            }
            // 松开判定：目标死亡或被移除、距离过远、受伤累计到线。
            if (!held.m_6084_() || held.m_213877_()
                    || mob.m_20270_(held) > BREAK_DISTANCE
                    || mob.grabDamage() >= RELEASE_DAMAGE) {
                // Any of the four release conditions plays the release sound and ends the goal on
                // the next interrupted check.
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.2, mob.m_20189_(),
                        SoundEvents.f_144083_,
                        SoundSource.HOSTILE, 1.0F, 0.7F);
                released = true;
                return;
            }
            hold(level, held);
            // The carry runs after this tick's pull, on the last hold tick (20).
            if (tick == HOLD) {
                carryAlong(level, held);
            }
        }
    }

    /** 命中判定：距离 + 视线 + 朝向锥 + 格挡。  */
    private boolean reaches(@Nullable LivingEntity t) {
        // Allows 0.5 blocks beyond the start range, so a target that drifted slightly during the
        // windup can still be caught.
        if (t == null || !t.m_6084_() || t.m_20159_()
                || mob.m_20270_(t) > range() + 0.5
                || !mob.m_21574_().m_148306_(t)) {
            return false;
        }
        // 贴得很近时不判朝向。
        double ddx = t.m_20185_() - mob.m_20185_();
        double ddz = t.m_20189_() - mob.m_20189_();
        // Within 0.5 blocks horizontally the angle is unstable, so the cone test is skipped.
        if (ddx * ddx + ddz * ddz > 0.25) {
            // atan2 in degrees minus 90 converts to the game's yaw, where 0 faces +Z. Example: a
            // target straight along +Z gives atan2(1,0) = 90°, minus 90 = 0°, which is compared
            // against lockedYaw after wrapping to ±180°.
            float angle = (float) (Mth.m_14136_(ddz, ddx) * (180f / (float) Math.PI)) - 90f;
            if (Math.abs(Mth.m_14177_(angle - lockedYaw)) > CONE_DEG) {
                return false;
            }
        }
        // A target that blocks a mob attack coming from this mob escapes the grab.
        return !t.m_21275_(mob.m_269291_().m_269333_(mob));
    }

    /** 把目标拽到身前挂点、施加缓慢，并隔 tick 画出粒子链。  */
    private void hold(ServerLevel level, LivingEntity t) {
        // The forward direction comes from the locked yaw with zero pitch, so the hold point stays
        // level.
        Vec3 fwd = Vec3.m_82498_(0f, lockedYaw);
        // Example: a target 2 blocks short of the hold point gets 1.0 per tick toward it, while
        // the vertical pull is held between −0.1 and 0.2.
        Vec3 to = mob.m_20182_()
                .m_82520_(fwd.f_82479_ * HOLD_AHEAD, 0.0, fwd.f_82481_ * HOLD_AHEAD)
                .m_82546_(t.m_20182_());
        // 每 tick 把目标往挂点拉，竖直速度限幅。
        t.m_20334_(to.f_82479_ * 0.5,
                Math.max(-0.1, Math.min(0.2, to.f_82480_ * 0.5)),
                to.f_82481_ * 0.5);
        t.f_19864_ = true; // 让新速度同步到客户端
        t.f_19789_ = 0.0f; // 摔落距离清零
        // The 6-tick slowness at amplifier 3 is renewed every hold tick, so it stays on only while
        // the target is held.
        t.m_147207_(new MobEffectInstance(
                MobEffects.f_19597_, 6, 3, false, false), mob);
        if (mob.f_19797_ % 2 != 0) {
            return;
        }
        Vec3 tail = mob.m_20182_().m_82520_(0.0, mob.m_20206_() * 0.55, 0.0);
        Vec3 front = t.m_20182_().m_82520_(0.0, t.m_20206_() * 0.5, 0.0);
        // Puts about 3 segments per block, with at least 3. Example: 2 blocks give 6 segments, and
        // the loop draws 5 points between the two ends.
        int segments = Math.max(3, (int) (tail.m_82554_(front) * 3.0));
        BlockParticleOption chain =
                new BlockParticleOption(
                        ParticleTypes.f_123794_,
                        Blocks.f_152548_.m_49966_());
        for (int i = 1; i < segments; i++) {
            Vec3 p = tail.m_165921_(front, i / (double) segments);
            level.m_8767_(chain, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** 按满时长后，按 corruptionAround 在附近挑一个落点，带着目标瞬移过去；找不到就松开。  */
    private void carryAlong(ServerLevel level, LivingEntity t) {
        // The candidate spot is judged by G1Blink.corruptionAround within the mob's teleport
        // range.
        Vec3 target = G1Blink.pickAround(mob, mob.teleportMin(), mob.teleportMax(),
                spot -> G1Blink.corruptionAround(level, spot), 8);
        if (target == null) {
            released = true; // 找不到落点就松开
            return;
        }
        G1Blink.go(mob, target);
        G1Blink.bring(mob, t, target, lockedYaw);
        // Marks the teleport as used with 120, which feeds the mob's own teleport timing.
        mob.markTeleportUsed(120);
        mob.countGrabCarried(t);
    }

    @Nullable
    public LivingEntity held() {
        // Exposed so other code can see what the goal is currently holding; it is null outside a
        // successful grab.
        return held;
    }
}
