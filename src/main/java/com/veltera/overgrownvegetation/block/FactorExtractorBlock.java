/*
 * Places the factor extractor and hands its work to FactorExtractorBlockEntity. The block creates
 * the entity and installs the entity's serverTick on the server only. Using the block empty-handed
 * opens the entity as a menu, and the entity's slots spill when a different block replaces it. The
 * entity holds the items and counters; the block keeps no state of its own.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The factor extractor: its {@link FactorExtractorBlockEntity} works its recipes on the server; use opens it. */
public class FactorExtractorBlock extends BaseEntityBlock {

    /**
     * Rebuilds the block from its Properties alone, since it has no block-state properties of its
     * own; codec() returns this instance.
     */
    public static final MapCodec<FactorExtractorBlock> CODEC = simpleCodec(FactorExtractorBlock::new);

    public FactorExtractorBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL draws the block from its block-state model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FactorExtractorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so recipe work and progress happen only on the server.
        // createTickerHelper also yields null when type is not FACTOR_EXTRACTOR, so serverTick
        // never runs on another entity type.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.FACTOR_EXTRACTOR.get(), FactorExtractorBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client reports success without touching the entity; the server opens the menu.
            return InteractionResult.SUCCESS;
        }
        // A missing or foreign entity opens nothing, yet the click is still consumed.
        if (level.getBlockEntity(pos) instanceof FactorExtractorBlockEntity extractor) {
            player.openMenu(extractor);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A state change that keeps the same block must not spill the slots. Only removal or
        // replacement by another block drops the input and output stacks at pos.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof FactorExtractorBlockEntity extractor) {
            Containers.dropContents(level, pos, extractor);
        }
        // super runs after the drop because it removes the block entity, whose contents are read
        // above.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
