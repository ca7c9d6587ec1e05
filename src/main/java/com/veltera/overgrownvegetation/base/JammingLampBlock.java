/*
 * Keeps the shared JammingLamps registry in step with each lamp's covered state: uncovering
 * registers the position, while covering it or replacing it with another block unregisters it. A
 * ticker, installed only on the server, drives the block entity.
 */
package com.veltera.overgrownvegetation.base;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.block.RepellentLampBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * 信号干扰灯：沿用 {@link com.veltera.overgrownvegetation.block.RepellentLampBlock} 的方块行为，
 * 未被覆盖时登记到 {@link JammingLamps}，被覆盖或移除时注销。
 */
public class JammingLampBlock extends RepellentLampBlock {

    public static final MapCodec<JammingLampBlock> CODEC = simpleCodec(JammingLampBlock::new);

    public JammingLampBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JammingLampBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Clients get no ticker, and createTickerHelper yields null when the requested type is not
        // the jamming lamp entity type.
        return level.isClientSide ? null : createTickerHelper(type, BaseBlocks.JAMMING_LAMP_ENTITY.get(),
                (lvl, pos, st, entity) -> JammingLampBlockEntity.serverTick(lvl, pos, st, entity));
    }

    @Override
    public void setCovered(Level level, BlockPos pos, BlockState state, boolean covered) {
        // The old covered value is read before super changes the state, so a call that leaves it
        // unchanged skips the registry entirely.
        boolean wasCovered = state.getValue(COVERED);
        super.setCovered(level, pos, state, covered);
        if (wasCovered == covered) {
            return;
        }
        if (covered) {
            JammingLamps.unregister(level, pos);
        } else {
            JammingLamps.register(level, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // 只在方块被换成别的方块时注销，同一方块的状态变化不注销
        if (!state.is(newState.getBlock())) {
            // Unregistering happens before super.onRemove runs, while the removed state is still
            // in hand.
            JammingLamps.unregister(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
