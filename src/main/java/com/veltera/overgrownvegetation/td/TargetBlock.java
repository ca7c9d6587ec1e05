/*
 * A block whose block entity holds the target's loot store, opened as a menu by a right-click on
 * the server. When the block gives way to a different block on a server level, every non-empty
 * stack in the store drops at the block's position. The defence code is then told that the target
 * is gone, unless that code is already taking the target down as a defeat. On the client a click
 * only reports success, and the server does the work.
 */
package com.veltera.overgrownvegetation.td;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 防衛戦のターゲットブロック。耐久と戦利品の倉庫は {@link TargetBlockEntity} が持ち、
 * 右クリックで倉庫の画面を開く。耐久 0 以外で消えた時は {@link TdEvents#onTargetRemoved} へ知らせる。
 */
public class TargetBlock extends BaseEntityBlock {

    /**
     * Built from the one-argument constructor and handed back by codec(), so the block can be
     * serialised from its properties alone.
     */
    public static final MapCodec<TargetBlock> CODEC = simpleCodec(TargetBlock::new);

    public TargetBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block draw its baked model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TargetBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only swings; the server opens the store.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // With no block entity, or a block entity of another type, nothing opens, but the click is
        // still consumed.
        if (level.getBlockEntity(pos) instanceof TargetBlockEntity target) {
            // The block entity itself serves as the menu provider.
            player.openMenu(target);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Comparing blocks rather than states skips changes between states of this same block, so
        // the loot spills and the target counts as removed only when the block really changes. The
        // ServerLevel pattern also confines all of this to the server.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            // The stored loot spills where the target stood.
            if (level.getBlockEntity(pos) instanceof TargetBlockEntity target) {
                TargetStorage storage = target.storage();
                for (int i = 0; i < storage.getContainerSize(); i++) {
                    ItemStack stack = storage.getItem(i);
                    if (!stack.isEmpty()) {
                        // Each stack is dropped as it lies in its slot; the slots are not emptied
                        // here.
                        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                    }
                }
            }
            // A target taken down by the defeat itself is already being handled.
            if (!TdEvents.isDefeating(serverLevel, pos)) {
                TdEvents.onTargetRemoved(serverLevel, pos);
            }
        }
        // Runs last because the parent call removes the block entity, and getBlockEntity(pos)
        // above needs it still present.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
