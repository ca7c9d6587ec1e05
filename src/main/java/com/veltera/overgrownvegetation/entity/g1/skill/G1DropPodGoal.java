/*
 * Drops a seed pod behind the mob as a one-move technique on G1TechniqueGoal: a single DROP_POD
 * action lasting 12 ticks. ready() requires full pods, m_20096_, the podDropReadyAt time, a live
 * target within 16 blocks and fewer than three pods nearby. On tick 6 onTick spawns the pod and
 * pushes podDropReadyAt INTERVAL ticks ahead, the only spacing between drops.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * 丢种子荚 — 目标在附近时，在身后丢下一枚 {@link G1SeedPod}。
 */
public class G1DropPodGoal extends G1TechniqueGoal {

    /** 两枚之间的间隔(tick)。 */
    public static final int INTERVAL = 600;
    /** 首发的等待区间(tick)。 */
    public static final int FIRST_MIN = 200;
    public static final int FIRST_MAX = 600;
    /** 目标能离多远就放得了。 */
    static final double TARGET_RANGE = 16D;
    /** 已有这么多枚落在半径内就不再放。 */
    static final double NEAR_RADIUS = 16D;
    public static final int NEAR_MAX = 3;

    public G1DropPodGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[]{G1Move.DROP_POD},
                new int[]{12});
    }

    /**
     * 荚满、着地、到了放的时间、目标在范围内，且附近的荚还不多时才放。
     */
    @Override
    protected boolean ready() {
        if (!mob.podsFull() || !mob.m_20096_()) {
            return false;
        }
        // A negative podDropReadyAt blocks dropping entirely; otherwise game time must have
        // reached it.
        if (mob.podDropReadyAt() < 0L || mob.m_9236_().m_46467_() < mob.podDropReadyAt()) {
            return false;
        }
        if (target == null || !target.m_6084_()) {
            return false;
        }
        if (mob.m_20270_(target) > TARGET_RANGE) {
            return false;
        }
        // Three or more pods from G1SeedPod.near within 16 blocks block the drop; with two, one
        // more is allowed.
        return G1SeedPod.near(mob.m_9236_(), mob.m_20182_(), NEAR_RADIUS).size() < NEAR_MAX;
    }

    @Override
    protected int aimUntil() {
        return 0;
    }

    /**
     * 间隔由 {@code podDropReadyAt} 控制，这里不设冷却。
     */
    @Override
    protected int cooldown() {
        return 0;
    }

    @Override
    protected void onTick(int phase, int t) {
        /* 放种子荚 —— 落点在它背后，朝背后方向轻轻抛出 */
        if (t != 6 || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 facing = Vec3.m_82498_(0f, lockedYaw);
        // Spawned 0.45 blocks behind along the locked yaw, at 60% of m_20206_().
        Vec3 spawn = mob.m_20182_().m_82520_(-facing.f_82479_ * 0.45D, mob.m_20206_() * 0.6D,
                -facing.f_82481_ * 0.45D);
        // Each horizontal axis gets 0.08 backwards plus a random value minus 0.5, times 0.04; the
        // upward 0.05 is fixed.
        Vec3 vel = new Vec3(
                -facing.f_82479_ * 0.08D + (mob.m_217043_().m_188500_() - 0.5D) * 0.04D,
                0.05D,
                -facing.f_82481_ * 0.08D + (mob.m_217043_().m_188500_() - 0.5D) * 0.04D);
        G1SeedPod.drop(level, spawn, vel);
        // Counted from the drop tick, so the next pod is at least 600 ticks away.
        mob.setPodDropReadyAt(level.m_46467_() + INTERVAL);
    }
}
