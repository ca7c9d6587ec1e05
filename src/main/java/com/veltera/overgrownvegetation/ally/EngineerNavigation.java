/*
 * Ground navigation whose pathfinder treats closed fence gates as passable doors. Planned routes
 * can therefore run through a gate, and OpenGateGoal opens it when the mob bumps into it. The node
 * budget and the search radius are also raised to fixed minimums.
 */
package com.veltera.overgrownvegetation.ally;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * 工程兵的导航：会穿门找路。
 *
 * <p>寻路节点评估器把关着的栅栏门当作关着的木门节点，路径可以从门里穿过；真正把门拉开的是
 * {@link OpenGateGoal}。访问节点数至少 1536，搜索半径至少 {@link #PATH_RANGE}。</p>
 */
public class EngineerNavigation extends GroundPathNavigation
{
    /** 路径搜索半径的下限。 */
    static final float PATH_RANGE = 96.0F;

    public EngineerNavigation(final Mob mob, final Level level)
    {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(final int maxVisitedNodes)
    {
        // Swapping the evaluator happens here because this hook builds the pathfinder.
        // setCanPassDoors(true) is what lets the DOOR_WOOD_CLOSED nodes from GateNodeEvaluator be
        // crossed instead of blocked.
        this.nodeEvaluator = new GateNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        // A request for 768 nodes becomes 1536; larger requests pass through unchanged.
        return new PathFinder(this.nodeEvaluator, Math.max(maxVisitedNodes, 1536));
    }

    @Override
    protected Path createPath(final Set<BlockPos> targets, final int regionOffset, final boolean offsetUpward, final int accuracy)
    {
        // 搜索半径取跟随范围与 PATH_RANGE 中较大的一个。
        final float followRange = Math.max(PATH_RANGE, (float) this.mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        // For example, a follow range of 48 searches 96 blocks, and a follow range of 128 searches
        // 128.
        return this.createPath(targets, regionOffset, offsetUpward, accuracy, followRange);
    }

    /** 栅栏门关着时标记为 {@code DOOR_WOOD_CLOSED}，让寻路把它当门穿过。 */
    static final class GateNodeEvaluator extends WalkNodeEvaluator
    {
        @Override
        public BlockPathTypes getPathType(final PathfindingContext context, final int x, final int y, final int z)
        {
            final BlockPathTypes type = super.getPathType(context, x, y, z);
            if (type == BlockPathTypes.FENCE)
            {
                final BlockState state = context.level().getBlockState(new BlockPos(x, y, z));
                // Open gates and plain fences keep the FENCE type; only a closed gate is
                // relabelled.
                if (state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN))
                {
                    return BlockPathTypes.DOOR_WOOD_CLOSED;
                }
            }
            return type;
        }
    }
}
