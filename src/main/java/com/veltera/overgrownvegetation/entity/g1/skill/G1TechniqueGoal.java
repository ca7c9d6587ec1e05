/*
 * Shared frame for G1 skills that checks common start conditions, plays a fixed list of G1Move
 * stages with given tick lengths, then applies the subclass's cooldown. On start it sets `t` to 1
 * and the first stage's action. Each tick it may stop navigation and turns toward the target until
 * aimUntil, then holds that yaw. It then calls onTick with the stage and stage-local tick, and
 * advances stages. When the last stage ends, `t` falls to 0, which ends the goal and sets readyAt.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 技能目标公共壳：起手条件检查 → 朝向锁定蓄势 → 按阶段依次播放动作；
 * 每个技能各自计算冷却。
 */
public abstract class G1TechniqueGoal extends Goal {

    protected final DevelopedParasitized mob;
    private final G1Move[] stages;
    private final int[] lengths;

    protected int t;
    private int stage;
    private int stageStart;
    private long readyAt;
    protected float lockedYaw;
    @Nullable protected LivingEntity target;

    protected G1TechniqueGoal(DevelopedParasitized mob, G1Move[] stages, int[] lengths) {
        this.mob = mob;
        this.stages = stages;
        this.lengths = lengths;
        // Claiming movement and look control keeps goals that use those flags from running during
        // a skill.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ———— 子类交付 ————

    /** 技能特有的起手条件 */
    protected abstract boolean ready();

    /** 释放期按 (阶段序, 阶段内 tick) 执行效果 */
    protected abstract void onTick(int stage, int tick);

    protected abstract int cooldown();

    /** 跟踪目标朝向的最后一 tick（之后保持锁定朝向）：默认首阶段的 3/4 */
    protected int aimUntil() {
        // For a 20-tick first stage this gives 15. For a 1-tick stage, 1 × 3 / 4 is 0, which is
        // raised to 1.
        return Math.max(1, lengths[0] * 3 / 4);
    }

    // ———— 可覆写 ————

    /** 允许起手的当前动作：默认仅站位（动作 0） */
    protected boolean canStartFrom(int action) {
        return action == 0;
    }

    /** 中断条件：默认不中断 */
    protected boolean interrupted() {
        return false;
    }

    /** 是否锁定面向 */
    protected boolean lockFacing() {
        return true;
    }

    protected float turnRate() {
        return 30.0F;
    }

    /** 是否全程停住导航 */
    protected boolean holdStill() {
        return true;
    }

    // ———— 框架 ————

    @Override
    public boolean m_8036_() {
        // 死亡、进化、眩晕、骑乘中不起手
        if (!mob.m_6084_() || mob.isEvolving() || mob.isStunned() || mob.m_20159_()) return false;
        // The cooldown is kept per goal in readyAt, on top of the mob-wide techniqueReady gate.
        if (!canStartFrom(mob.action()) || !mob.techniqueReady()
                || mob.m_9236_().m_46467_() < readyAt) return false;
        // The target is captured before ready() so that subclasses can inspect it.
        target = mob.m_5448_();
        return ready();
    }

    @Override
    public boolean m_8045_() {
        return t > 0 && mob.m_6084_() && !interrupted();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        t = 1;
        stage = 0;
        stageStart = 1;
        lockedYaw = mob.m_146908_();
        if (holdStill()) mob.m_21573_().m_26573_();
        mob.setAction(stages[0].id());
    }

    @Override
    public void m_8041_() {
        // 被提前打断时恢复静止动作；正常播完时 tick 里已恢复
        if (t > 0) mob.setAction(mob.restingAction());
        t = 0;
        // The cooldown counts from the moment the goal stops, whether the cast finished or was cut
        // short.
        readyAt = mob.m_9236_().m_46467_() + cooldown();
        mob.markTechniqueUsed();
    }

    @Override
    public void m_8037_() {
        if (t <= 0) return;
        if (holdStill()) mob.m_21573_().m_26573_();
        if (lockFacing()) {
            if (t <= aimUntil() && target != null && target.m_6084_()) {
                mob.m_21563_().m_24960_(target, 60f, 30f);
                double dx = target.m_20185_() - mob.m_20185_();
                double dz = target.m_20189_() - mob.m_20189_();
                // The yaw is atan2(dz, dx) in degrees minus 90, stepped by at most turnRate()
                // degrees per tick.
                float aimYaw = (float) (Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
                lockedYaw = Mth.m_14148_(mob.m_146908_(), aimYaw, turnRate());
            }
            // Yaw, body and head are all set, even after aiming stops. With no living target, the
            // mob keeps the yaw it had at start.
            mob.m_146922_(lockedYaw);
            mob.m_5618_(lockedYaw);
            mob.f_20885_ = lockedYaw;
        }
        // Stage-local ticks start at 1. For lengths {20, 4, 12}, stage 0 covers t 1–20, stage 1
        // covers 21–24 and stage 2 covers 25–36. At t 36 the stage index passes the end and `t`
        // drops to 0.
        onTick(stage, t - stageStart + 1);
        if (t - stageStart + 1 >= lengths[stage]) {
            stage++;
            if (stage >= stages.length) {
                t = 0;
                mob.setAction(mob.restingAction());
                return;
            }
            stageStart = t + 1;
            mob.setAction(stages[stage].id());
        }
        t++;
    }

    // ———— 冷却存取 ————

    /** 冷却归零 */
    public void resetCooldown() {
        readyAt = 0L;
    }

    /** 释放中返回完整冷却，否则返回剩余冷却 */
    public long cooldownLeft() {
        // While casting, this reports the full cooldown, since stopping will set that value anew.
        if (t > 0) return cooldown();
        return Math.max(0L, readyAt - mob.m_9236_().m_46467_());
    }

    public void setCooldownLeft(long left) {
        // 限制在 0 到本技能冷却之间
        readyAt = mob.m_9236_().m_46467_() + Math.max(0L, Math.min(left, cooldown()));
    }
}
