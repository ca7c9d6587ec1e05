/*
 * Opens a closed fence gate that lies on the mob's current ground path within reach, but only once
 * the mob has run into something, and closes the gate again afterwards. canUse finds and stores
 * the gate, and start records the direction from mob to gate and opens it. tick counts down and
 * checks whether the mob has crossed, and stop closes the gate once the mob has passed or 20 ticks
 * have run out.
 */
package com.veltera.overgrownvegetation.ally;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * 栅栏门门闩：被路径上贴身的关着的栅栏门挡住时把门拉开，走过门槛或超时后再关上。
 */
public class OpenGateGoal extends Goal
{
    /** 离门多近（格）算到了跟前。 */
    private static final double REACH = 1.5;

    private final Mob mob;
    private BlockPos gate = BlockPos.ZERO;
    /**
     * dirX and dirZ hold the horizontal vector from the mob to the gate centre, captured at start
     * and used by tick as the reference for crossing.
     */
    private float dirX;
    private float dirZ;
    private boolean passed;
    /** 开门后剩余的等待 tick，耗尽仍未穿过就放弃。 */
    private int forget;

    public OpenGateGoal(final Mob mob)
    {
        this.mob = mob;
    }

    private static boolean closedGate(final Level level, final BlockPos pos)
    {
        final BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN);
    }

    @Override
    public boolean canUse()
    {
        // 只在撞上东西时检查：路径开头到下一节点后两个之内，有没有贴身的关着的门。
        if (!this.mob.horizontalCollision || !(this.mob.getNavigation() instanceof GroundPathNavigation nav))
        {
            return false;
        }
        final Path path = nav.getPath();
        if (path == null || path.isDone())
        {
            return false;
        }
        // Scans from node 0 through the node after the next one, capped at the node count; for
        // example, next index 3 in a 10-node path checks nodes 0 to 4.
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++)
        {
            final Node node = path.getNode(i);
            final BlockPos pos = new BlockPos(node.x, node.y, node.z);
            // The mob's own Y is used here, so only horizontal distance counts: the gate must be
            // within 1.5 blocks, which is 2.25 when squared.
            if (this.mob.distanceToSqr(pos.getX() + 0.5, this.mob.getY(), pos.getZ() + 0.5) <= REACH * REACH
                    && closedGate(this.mob.level(), pos))
            {
                this.gate = pos;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse()
    {
        return this.forget > 0 && !this.passed;
    }

    @Override
    public void start()
    {
        this.passed = false;
        // The mob has twenty ticks to get through the opened gate before the goal gives up and
        // closes it.
        this.forget = 20;
        this.dirX = (float) (this.gate.getX() + 0.5 - this.mob.getX());
        this.dirZ = (float) (this.gate.getZ() + 0.5 - this.mob.getZ());
        this.setOpen(true);
    }

    @Override
    public boolean requiresUpdateEveryTick()
    {
        // The goal updates on every tick, so forget counts down in whole game ticks.
        return true;
    }

    @Override
    public void tick()
    {
        this.forget--;
        final float dx = (float) (this.gate.getX() + 0.5 - this.mob.getX());
        final float dz = (float) (this.gate.getZ() + 0.5 - this.mob.getZ());
        // A negative dot product means the gate centre now lies behind the mob compared with the
        // starting direction. For example, a start vector of (1, 0) and a current vector of (-0.2,
        // 0) give -0.2, so the mob counts as passed.
        if (this.dirX * dx + this.dirZ * dz < 0)
        {
            this.passed = true;
        }
    }

    @Override
    public void stop()
    {
        this.setOpen(false);
    }

    private void setOpen(final boolean open)
    {
        final Level level = this.mob.level();
        final BlockState state = level.getBlockState(this.gate);
        // Nothing happens, not even the sound, if the block is no longer a fence gate or is
        // already in the wanted state.
        if (state.getBlock() instanceof FenceGateBlock && state.getValue(FenceGateBlock.OPEN) != open)
        {
            // Flag 3 notifies the neighbours and sends the change to clients; the sound's pitch
            // falls between 0.9 and 1.0.
            level.setBlock(this.gate, state.setValue(FenceGateBlock.OPEN, open), 3);
            level.playSound(null, this.gate, open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE,
                    SoundSource.BLOCKS, 1, level.getRandom().nextFloat() * 0.1F + 0.9F);
        }
    }
}
