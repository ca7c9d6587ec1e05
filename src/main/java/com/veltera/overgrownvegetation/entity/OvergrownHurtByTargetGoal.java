/*
 * Wraps the vanilla hurt-by-target goal. A mob that SwarmMember reports in a swarm neither starts
 * nor keeps a retaliation target, and stop then leaves the mob's current target in place.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.swarm.SwarmMember;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/**
 * 受击反击目标选取：已加入群体的生物不自行反击，其余同原版 HurtByTargetGoal。
 */
public class OvergrownHurtByTargetGoal extends HurtByTargetGoal {
    public OvergrownHurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        // Attackers of the given classes are passed to the vanilla goal, which does not retaliate
        // against them.
        super(mob, toIgnoreDamage);
        // 目标不可见时也不遗忘
        this.setUnseenMemoryTicks(Integer.MAX_VALUE);
    }

    /** 已加入群体则不自行选取目标。 */
    @Override
    public boolean canUse() {
        if (SwarmMember.isInSwarm(this.mob)) return false;
        return super.canUse();
    }

    /** 同上。 */
    @Override
    public boolean canContinueToUse() {
        if (SwarmMember.isInSwarm(this.mob)) return false;
        return super.canContinueToUse();
    }

    /** 已加入群体时只清空 targetMob，不清除生物当前目标。 */
    @Override
    public void stop() {
        if (SwarmMember.isInSwarm(this.mob)) {
            this.targetMob = null;
            return;
        }
        super.stop();
    }
}
