// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.EntityBlock (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block with a block entity. Each pair of names calls the other: an implementation overrides one of each. */
public interface EntityBlock {
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return m_142194_(pos, state); }
    default BlockEntity m_142194_(BlockPos pos, BlockState state) { return newBlockEntity(pos, state); }

    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) { return m_142354_(level, state, type); }
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) { return null; }
}
