/*
 * Leap attack goal for the G1. ready() requires a live, visible target that the mob can attack.
 * The mob must be on the ground, 2 to 4 blocks away, with at most 2 blocks of height difference.
 * During windup the launch distance is refreshed. On the first flight tick the mob is launched
 * along lockedYaw, with horizontal speed scaled by that distance. Every flight tick it tests an
 * inflated box against the target and attacks at most once; hitLast() reports the outcome.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * G1 的跳扑：目标在 MIN_RANGE~MAX_RANGE 格内且高度差不大时蓄力扑出，
 * 空中碰到目标即攻击一次。
 */
public class G1LeapGoal extends G1TechniqueGoal {
    /** 时间集：4+10+16 windup+flight+recovery=30t，冷却 COOLDOWN=120t。 */
    public static final double MIN_RANGE = 2.0;
    public static final double MAX_RANGE = 4.0;
    /** 蓄力 tick 数。 */
    public static final int WINDUP = 4;
    /** 空中 tick 数。 */
    public static final int FLIGHT = 10;
    /** 收招 tick 数。 */
    public static final int RECOVER = 16;
    static final int AIM_UNTIL = 5;
    public static final int COOLDOWN = 120;

    /** 起跳竖直速度；H_* 为水平速度的下限/上限/每格距离系数。 */
    static final double UP = 0.4;
    /**
     * Horizontal speed is launchDist * 0.15, clamped. Worked example: 2 blocks gives 0.3, raised
     * to 0.4; 4 blocks gives 0.6; only distances beyond about 4.13 reach 0.62.
     */
    static final double H_MIN = 0.4, H_MAX = 0.62, H_PER_BLOCK = 0.15;
    /** 命中判定时对 G1 AABB 的放大量。 */
    static final double HIT_INFLATE = 0.3;

    private boolean hit;
    private double launchDist;

    public G1LeapGoal(DevelopedParasitized g1) {
        super(g1,
                new G1Move[]{G1Move.LEAP_WINDUP, G1Move.LEAP, G1Move.LEAP_RECOVER},
                new int[]{ WINDUP,               FLIGHT,      RECOVER });
    }

    @Override
    protected boolean ready() {
        // The cheap liveness and ground checks run before the distance and sight checks.
        if (target == null || !target.m_6084_() || !mob.m_6779_(target) || !mob.m_20096_()) return false;
        double d = mob.m_20270_(target);
        return d >= MIN_RANGE && d <= MAX_RANGE
                && Math.abs(target.m_20186_() - mob.m_20186_()) <= 2.0
                && mob.m_21574_().m_148306_(target);
    }

    @Override protected int     aimUntil() { return AIM_UNTIL; }
    @Override protected float   turnRate() { return 18f; }
    @Override protected int     cooldown() { return COOLDOWN; }

    /** 开始时重置命中标记并记录与目标的距离。 */
    @Override
    public void m_8056_() {
        super.m_8056_();
        // Reset on every start, so hitLast() reflects only the latest leap.
        hit = false;
        // With no target, the fallback of MAX_RANGE gives a horizontal speed of 0.6.
        launchDist = target != null ? mob.m_20270_(target) : MAX_RANGE;
    }

    @Override
    protected void onTick(int phase, int t) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (phase == 0) {
            // If the target dies during windup, the last measured distance is kept.
            if (target != null && target.m_6084_()) {
                // 蓄力期间持续更新起扑距离
                launchDist = mob.m_20270_(target);
            }
            // Plays once, partway through the 4-tick windup.
            if (t == 2) {
                sl.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        ModSounds.G1_ROOT_BREAK.get(), SoundSource.HOSTILE, 0.6F, 1.0F);
            }
        } else if (phase == 1) {
            if (t == 1) {
                // 沿锁定朝向起跳，水平速度随起扑距离增长并夹在 H_MIN~H_MAX
                Vec3 fwd = Vec3.m_82498_(0, lockedYaw);
                double h = Mth.m_14008_(launchDist * H_PER_BLOCK, H_MIN, H_MAX);
                mob.m_20334_(fwd.f_82479_ * h, UP, fwd.f_82481_ * h);
                mob.hasImpulse = true;
                // 起跳后 40 tick 内免摔落伤害
                mob.noFallDamageFor(40);
                sl.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        SoundEvents.f_12435_, SoundSource.HOSTILE, 1.0F, 0.5F);
            }
            // Checked on every flight tick; the hit flag limits the leap to one attack even if the
            // boxes overlap for several ticks.
            if (!hit && target != null && target.m_6084_()
                    && mob.m_20191_().m_82400_(HIT_INFLATE).m_82381_(target.m_20191_())) {
                hit = true;
                mob.m_7327_(target);
            }
        }
    }

    /** 本次跳扑是否命中。 */
    public boolean hitLast() { return hit; }
}
