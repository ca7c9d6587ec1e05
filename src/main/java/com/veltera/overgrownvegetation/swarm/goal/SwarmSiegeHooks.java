/*
 * Static registration point for two siege callbacks, a breach-position picker and a block strike,
 * along with the tuning constants their users read. Either callback may be unset or cleared with
 * null. The package-private getters return whatever is currently set.
 */
package com.veltera.overgrownvegetation.swarm.goal;

import com.veltera.overgrownvegetation.swarm.Swarm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * 围攻破拆的扩展口：破拆点的选择和砸方块由外部注册进来。
 */
public final class SwarmSiegeHooks {
    private SwarmSiegeHooks() {}

    /** 连续受阻这么多段腿后才考虑破拆 */
    public static final int BREACH_MIN_BLOCKED_LEGS = 2;
    /**
     * Sets the minimum ticks between picker calls; SwarmLeadGoal pushes its next check this far
     * ahead each time it asks.
     */
    public static final int BREACH_CHECK_INTERVAL_TICKS = 20;
    /** 砸方块的间隔刻数 */
    public static final int STRIKE_INTERVAL_TICKS = 20;
    /** 破拆格数上限 */
    public static final int MAX_BREACH_CELLS = 3;

    @Nullable
    private static BreachPicker breachPicker;
    @Nullable
    private static BlockStrike blockStrike;

    public static void setBreachPicker(@Nullable BreachPicker picker) {
        breachPicker = picker;
    }

    public static void setBlockStrike(@Nullable BlockStrike strike) {
        blockStrike = strike;
    }

    @Nullable
    static BreachPicker breachPicker() {
        return breachPicker;
    }

    @Nullable
    static BlockStrike blockStrike() {
        return blockStrike;
    }

    /** 返回 null 表示不破拆 */
    @FunctionalInterface
    public interface BreachPicker {
        @Nullable
        BlockPos pick(Mob leader, Swarm swarm);
    }

    /**
     * 砸一下目标方块，返回是否生效。
     */
    @FunctionalInterface
    public interface BlockStrike {
        boolean strike(Mob attacker, Swarm swarm, BlockPos target, boolean force);
    }
}
