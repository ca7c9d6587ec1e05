package com.veltera.overgrownvegetation.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Wall remains: a small decorative block that holds items in a {@link WallRemainsBlockEntity}.
 * When a remains is removed, its held items fall out.
 */
public class WallRemainsBlock extends Block implements EntityBlock {
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 4, 13, 15, 12);

    public WallRemainsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed remains gets its own block entity to hold its items.
        return new WallRemainsBlockEntity(pos, state);
    }

    /** Drop everything the remains was holding when it is replaced by a different block. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block actually changes, not on a state change of the same block, and
        // only if the entity is a WallRemainsBlockEntity.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof WallRemainsBlockEntity remains) {
            for (ItemStack stack : remains.items()) {
                // Empty stacks are skipped; each other stack drops at the block's position.
                if (!stack.m_41619_()) Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
            }
            // Emptied after dropping, so the same items cannot drop a second time.
            remains.items().clear();
        }
        // Called last so the block entity can still be read above.
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
