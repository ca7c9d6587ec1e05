package com.veltera.overgrownvegetation.ally;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * What blocks a soldier's line of sight: every collider block EXCEPT
 * iron bars / panes, fences, fence gates, leaves and bomb-shatterable blocks.
 */
public final class SoldierSight {

    /** Whether a soldier can see through the block. */
    public static boolean seeThrough(BlockState state) {
        // instanceof also matches subclasses, so glass panes and the chain-link fence (an
        // IronBarsBlock) are see-through.
        return state.getBlock() instanceof IronBarsBlock
                || state.getBlock() instanceof FenceBlock
                || state.getBlock() instanceof FenceGateBlock
                || state.is(BlockTags.LEAVES)
                || state.is(ModTags.BOMB_SHATTERS);
    }

    /** Ray-clip from -> to, skipping {@link #seeThrough} blocks; returns the first hit, or a miss at `to`. */
    public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, Entity entity) {
        // COLLIDER uses collision shapes, and Fluid.NONE means water and lava never block sight.
        return BlockGetter.traverseBlocks(from, to,
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity),
                (context, pos) -> {
                    BlockState state = level.getBlockState(pos);
                    // Returning null makes traverseBlocks move on to the next block along the ray,
                    // so skipped blocks are not shape-tested.
                    if (state.isAir() || seeThrough(state)) {
                        return null;
                    }
                    VoxelShape shape = context.getBlockShape(state, level, pos);
                    // A ray that passes through this cell without touching the collider shape
                    // yields no hit, and traversal continues.
                    return level.clipWithInteractionOverride(context.getFrom(), context.getTo(), pos, shape, state);
                },
                context -> {
                    // The diff points from `to` back toward `from`: from (0,0,0) to (10,0,0) gives
                    // (-10,0,0), so the miss reports the WEST face.
                    Vec3 diff = context.getFrom().subtract(context.getTo());
                    return BlockHitResult.miss(context.getTo(),
                            Direction.getNearest(diff.x, diff.y, diff.z), BlockPos.containing(context.getTo()));
                });
    }

    private SoldierSight() {}
}
