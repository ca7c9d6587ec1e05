/*
 * Night-time rest behaviour: after a 40-tick windup the mob holds still in the sleep action, and
 * every 20 ticks it tops up spores in nearby chunks until their air level reaches 60% of full. The
 * counter t times every step. hurtAtStart and notBefore carry the wake-on-hurt rule across runs,
 * so a hit blocks a new sleep for 200 ticks.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/**
 * G1 的沉睡。
 * <pre>
 *   windup({@link #WINDUP} tick)-> 沉睡 {@link G1Move#SLEEP}:原地静止,每秒呼吸一次
 *     (往周围取样点所在区块补一点孢子,浓度到 {@link #AIR_CAP_PERCENT} 就不再补)。
 * </pre>
 * 夜晚结束时醒来;受击时醒来,并在 {@link #RESLEEP_AFTER_HURT} tick 内不再入睡;
 * 每 5 tick 检测一次 {@link #WAKE_RADIUS} 内是否有猎物,有则醒来。
 * 睡够 {@link #RECOVER_FROM} tick 才演起身 {@link G1Move#SLEEP_RECOVER}。
 */
public class G1SleepGoal extends Goal {

    static final double SLEEP_RADIUS = 8.0;        // 入睡时这个半径内不能有猎物
    static final double WAKE_RADIUS = 4.0;         // 已经在睡时的唤醒半径(更小,贴脸才拍醒)
    static final int AIR_RADIUS = 6;               // 呼吸补孢子的取样偏移(方块)
    static final double AIR_PERCENT_PER_SECOND = 1.0;
    static final double AIR_CAP_PERCENT = 60.0;    // 呼吸只补到这个空气浓度百分比为止
    static final int RESLEEP_AFTER_HURT = 200;     // 受击 10 秒后才肯再睡
    static final int WINDUP = 40;                  // 入睡前摇
    static final int RECOVER = 16;                 // 醒来起身
    static final int RECOVER_FROM = 12;            // 入睡多久才演起身(没到就直接结束)
    static final int SAC_OPEN_AT = 20;             // 入睡后 1s 开囊发声

    private final DevelopedParasitized mob;
    private int t;                                 // 本次入睡以来的 ticks
    /**
     * Hurt count recorded when sleep begins. Any change after that ends the sleep and sets
     * notBefore.
     */
    private int hurtAtStart;
    private long notBefore;                        // 受击后在这个游戏时间之前不再入睡

    public G1SleepGoal(DevelopedParasitized mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /** {@code radius} 内有没有活着的非创造/旁观玩家,或 {@link SporeExposureTracker#isMeasuredMob} 认可的生物。 */
    public static boolean preyNear(DevelopedParasitized mob, double radius) {
        // The box query is a cube, so the distance test below trims it to the radius. The mob
        // itself and dead entities are skipped.
        for (LivingEntity e : mob.m_9236_().m_45976_(LivingEntity.class,
                mob.m_20191_().m_82400_(radius))) {
            if (e == mob || !e.m_6084_() || mob.m_20270_(e) > radius) continue;
            if (e instanceof Player p ? !p.m_7500_() && !p.m_5833_() : SporeExposureTracker.isMeasuredMob(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_8036_() {
        // Every condition must hold. The prey scan comes last, so the entity search runs only when
        // the other checks pass.
        return !mob.isDayFor() && mob.action() == 0 && !mob.isStunned()
                && !mob.m_20159_()                  // 骑乘中不入睡
                && mob.m_9236_().m_46467_() >= notBefore && !preyNear(mob, SLEEP_RADIUS);
    }

    @Override
    public boolean m_8045_() {
        // The 4-block prey scan runs only when t is a multiple of 5. On other ticks the first
        // clause short-circuits it.
        return !mob.isDayFor() && mob.hurtCount() == hurtAtStart
                && (t % 5 != 0 || !preyNear(mob, WAKE_RADIUS));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        t = 0;
        hurtAtStart = mob.hurtCount();
        mob.m_21573_().m_26573_();
        mob.setAction(G1Move.SLEEP_WINDUP.id());
    }

    @Override
    public void m_8041_() {
        // For example, being hurt at game time 1000 means no new sleep before 1200.
        if (mob.hurtCount() != hurtAtStart) notBefore = mob.m_9236_().m_46467_() + RESLEEP_AFTER_HURT;
        // Woken at t 8, the action is cleared at once; woken at t 12 or later, the mob holds the
        // 16-tick getting-up move.
        if (t >= RECOVER_FROM) {
            mob.holdAction(G1Move.SLEEP_RECOVER, RECOVER);   // 入睡足够久才演起身
        } else {
            mob.setAction(0);                                // 直接结束
        }
        t = 0;
    }

    @Override
    public void m_8037_() {
        mob.m_21573_().m_26573_();
        t++;
        // t is 1 on the first tick, so the sac sound plays on tick 20, in the middle of the
        // windup, and SLEEP starts on tick 41.
        if (t == SAC_OPEN_AT) mob.m_5496_(ModSounds.G1_SAC_OPEN.get(), 0.6f, 1.0f);
        if (t == WINDUP + 1) mob.setAction(G1Move.SLEEP.id());  // 前摇结束后落睡
        // The first breath comes at t 60, the first multiple of 20 past the windup, and then every
        // 20 ticks.
        if (t > WINDUP && t % 20 == 0 && mob.m_9236_() instanceof ServerLevel level) {
            breathe(level);
        }
    }

    // 沉睡呼吸:每个取样点所在区块各算一次,浓度不到上限就补一点,并在囊上冒喷雾粒子
    private void breathe(ServerLevel level) {
        double full = DesignData.sporeField().fullAt();
        BlockPos at = mob.m_20183_();
        // Offsets of -6, 0 and 6 on each axis give nine sample points that can share chunks. The
        // packed chunk keys let each chunk receive at most one emission per breath.
        LongOpenHashSet seen = new LongOpenHashSet();
        for (int dx = -AIR_RADIUS; dx <= AIR_RADIUS; dx += AIR_RADIUS) {
            for (int dz = -AIR_RADIUS; dz <= AIR_RADIUS; dz += AIR_RADIUS) {
                BlockPos p = at.m_7918_(dx, 0, dz);
                if (!seen.add(ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4))) continue;
                double air = SporeFieldServer.airAt(level, p.m_123341_() >> 4, p.m_123343_() >> 4);
                // NaN air counts as below the cap. Each emission is 1% of full, so a chunk at 59%
                // gets one more step and a chunk at 60% gets none.
                if (Double.isNaN(air) || air / full * 100.0 < AIR_CAP_PERCENT) {
                    SporeFieldServer.emitPoint(level, p, AIR_PERCENT_PER_SECOND / 100.0 * full);
                }
            }
        }
        level.m_8767_(ModParticles.SPORE_JET.get(), mob.m_20185_(), mob.m_20186_() + 1.2,
                mob.m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);
    }
}
