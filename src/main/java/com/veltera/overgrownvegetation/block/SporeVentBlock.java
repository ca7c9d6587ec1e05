/*
 * Nest floor vent that is a plain model block with a growth stage property and a
 * SporeVentBlockEntity. The block entity ticks on the server only, and the growth stage follows
 * the vent's share.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Spore Vent: a nest floor vent whose {@link SporeVentBlockEntity} holds its spore share. GROWTH
 * (0..3) shows how far the share has grown; the block entity writes it.
 */
public class SporeVentBlock extends BaseEntityBlock {

    /**
     * Codec built by simpleCodec from the properties-only constructor.
     */
    public static final MapCodec<SporeVentBlock> CODEC = simpleCodec(SporeVentBlock::new);

    /** Growth stage 0..3, set from the vent's share. */
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 3);

    public SporeVentBlock(Properties properties) {
        super(properties);
        // A new vent shows stage 0 until its block entity writes a higher one.
        registerDefaultState(stateDefinition.any().setValue(GROWTH, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering GROWTH gives the block four states, one per stage 0 to 3.
        builder.add(GROWTH);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn with its ordinary block model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each vent block gets its own block entity holding its spore share.
        return new SporeVentBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server registers the vent and breathes spores.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.SPORE_VENT.get(), SporeVentBlockEntity::serverTick);
    }
}
