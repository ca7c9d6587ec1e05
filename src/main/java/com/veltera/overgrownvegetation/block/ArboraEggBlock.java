/*
 * An egg block that draws its model and creates an ArboraEggBlockEntity at its position. Ticking
 * is wired up only on the server, where createTickerHelper binds ArboraEggBlockEntity.serverTick
 * to the registered ARBORA_EGG type.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** An Arbora egg in a nest; its {@link ArboraEggBlockEntity} hatches it on the server. */
public class ArboraEggBlock extends BaseEntityBlock {

    public static final MapCodec<ArboraEggBlock> CODEC = simpleCodec(ArboraEggBlock::new);

    public ArboraEggBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL is needed here, because BaseEntityBlock otherwise leaves the block invisible.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArboraEggBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker at all. createTickerHelper also returns null when the type passed
        // in is not ARBORA_EGG, so serverTick only ever runs for egg entities.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.ARBORA_EGG.get(), ArboraEggBlockEntity::serverTick);
    }
}
