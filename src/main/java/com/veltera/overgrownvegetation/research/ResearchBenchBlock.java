/*
 * Defines a block backed by ResearchBenchBlockEntity: the block builds that entity at its
 * position, gives non-f_46443_ levels a ticker that forwards to
 * ResearchBenchBlockEntity.serverTick, and on a main-hand use asks Research to open the research
 * screen for a ServerPlayer at the block's position.
 */
package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.registry.ModResearch;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 研究台。{@link ResearchBenchBlockEntity} が研究を進め、右クリックで研究の画面を開く。
 */
public class ResearchBenchBlock extends BaseEntityBlock {

    public ResearchBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Returns RenderShape.MODEL for every state, so the block is drawn from its model.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each bench position gets its own entity instance, the one that advances research there.
        return new ResearchBenchBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Research runs on the server only.
        return level.f_46443_ ? null : m_152132_(type, ModResearch.BENCH_BE.get(),
                (lv, pos, st, be) -> ResearchBenchBlockEntity.serverTick(lv, pos, st, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // One screen per click: the off hand passes.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The server registers the viewer and sends the tree; the client only swings.
        if (player instanceof ServerPlayer sp) {
            Research.openScreen(sp, pos);
        }
        // The value handed to m_19078_ is level.f_46443_, so the two sides of the same click
        // return different results.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
