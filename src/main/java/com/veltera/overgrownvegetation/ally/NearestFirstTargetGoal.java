/*
 * Replaces the target search for non-player target classes. It gathers every entity of the target
 * class in the search box, sorts them by distance from the mob, and picks the first one that
 * passes the goal's target conditions.
 */
package com.veltera.overgrownvegetation.ally;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

/**
 * 目标获取：非玩家目标按距离由近到远，取第一个满足目标条件的。
 *
 * <p>玩家目标仍走原版 {@code NearestAttackableTargetGoal} 的查找。</p>
 */
public final class NearestFirstTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T>
{
    public NearestFirstTargetGoal(final Mob mob, final Class<T> targetClass, final int randomInterval,
            final boolean mustSee, final boolean mustReach, final Predicate<LivingEntity> extra)
    {
        super(mob, targetClass, randomInterval, mustSee, mustReach, extra);
    }

    @Override
    protected void findTarget()
    {
        // 玩家目标：沿用原版查找。
        if (this.targetType == Player.class || this.targetType == ServerPlayer.class)
        {
            super.findTarget();
            return;
        }
        // The query itself filters nothing, so range, sight and every other rule are applied by
        // targetConditions inside the loop.
        final List<T> candidates =
                this.mob.level().getEntitiesOfClass(this.targetType, this.getTargetSearchArea(this.getFollowDistance()), c -> true);
        // Distance is measured to the mob's eye height. With candidates at 3 and 5 blocks, where
        // the nearer one fails the conditions, the one at 5 blocks is chosen.
        candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(this.mob.getX(), this.mob.getEyeY(), this.mob.getZ())));
        // The target is cleared first so that if no candidate passes, the goal ends with no
        // target.
        this.target = null;
        for (final LivingEntity candidate : candidates)
        {
            if (this.targetConditions.test(this.mob, candidate))
            {
                this.target = candidate;
                return;
            }
        }
    }
}
