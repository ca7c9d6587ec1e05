/*
 * Defines a hanging fruit block that needs support from above and has no collision for anything
 * except arrows. Because arrows collide with it, a hit reaches the projectile handler, which
 * breaks the block with drops on the server. When the block above stops giving support, the fruit
 * becomes air during the update.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LargeUndevelopedFruitBlock extends Block {

    /**
     * One pixel inset on each side and full height, used as the outline and as the arrow collision
     * box.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1D,0D,1D,15D,16D,15D);

    public LargeUndevelopedFruitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision queries made for an arrow entity see the solid box, so players and mobs
        // pass through while arrows stop on it and trigger the hit handler.
        if (context instanceof EntityCollisionContext entityCtx && entityCtx.m_193113_() instanceof AbstractArrow) {
            return SHAPE;
        }
        return Shapes.m_83040_();
    }

    @Override
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        // Destruction runs on the server only and only for arrows, other projectiles having passed
        // through.
        if (!level.m_5776_() && projectile instanceof AbstractArrow) {
            BlockPos pos = hit.m_82425_();
            // The block breaks only when the projectile is allowed to alter blocks at that
            // position; otherwise the hit leaves it in place.
            if (projectile.m_142265_(level, pos)) {
                level.m_46953_(pos, true, projectile);
            }
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos abovePos = pos.m_7494_();
        BlockState aboveState = level.m_8055_(abovePos);
        // Any one of three holds the fruit: a block in the vanilla tag, a block in the mod's
        // hanging tag, or a block whose downward face is sturdy.
        return aboveState.m_204336_(BlockTags.f_13035_) || aboveState.m_204336_(ModTags.GROWTH_HANGING_ONLY) || aboveState.m_60783_(level, abovePos, Direction.DOWN);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes above are checked, and a failed check replaces the fruit with air directly,
        // not through a destroy with drops.
        return direction == Direction.UP && !state.m_60710_(level, pos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
