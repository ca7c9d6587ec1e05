/*
 * Moves a mob toward a target through one PathRetryMemo. repath is charged against a per-level
 * ChasePathBudget, while moveTo bypasses the budget. repath runs only on a server level and only
 * when tryStart grants room. It applies the node multiplier, moves, and restores navigation in
 * finally, then charges the elapsed nanoseconds via spend.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.runner.ChasePathBudget;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * 追击的受限寻径:经 ChasePathBudget 限制寻径开销,临时调整寻径节点上限倍率,
 * 寻径后 try/finally 复位。
 */
public final class ChasePath {

    /**
     * One memo per ChasePath, shared by both methods, so budgeted and unbudgeted moves use the
     * same retry state.
     */
    private final PathRetryMemo memo = new PathRetryMemo();

    public boolean repath(Mob self, Entity target, double speedModifier, float maxNodesMultiplier) {
        if (!(self.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // 无预算余量即退让
        if (!ChasePathBudget.tryStart(level)) {
            return false;
        }
        long startedAt = System.nanoTime();
        self.m_21573_().m_26529_(maxNodesMultiplier);
        try {
            memo.moveTo(self, target, speedModifier);
        } finally {
            // The restore runs in finally so an exception in moveTo cannot leave the multiplier on
            // later pathing.
            self.m_21573_().m_26566_();
        }
        // Time is charged only when moveTo returns normally. The method returns true once the
        // attempt ran, whatever moveTo itself returned.
        ChasePathBudget.spend(level, System.nanoTime() - startedAt);
        return true;
    }

    /** 不计预算,直接委托 PathRetryMemo。 */
    public boolean moveTo(Mob self, Entity target, double speedModifier) {
        return memo.moveTo(self, target, speedModifier);
    }
}
