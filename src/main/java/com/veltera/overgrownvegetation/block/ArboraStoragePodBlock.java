/*
 * The block half of the storage pod, built the same way as the ammo locker. It draws its model and
 * creates an ArboraStoragePodBlockEntity. Using it on the server opens that entity's menu, while
 * client use just returns SUCCESS without touching the block entity. The contents spill only when
 * the pod is replaced by a different block.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** An Arbora storage pod: opens its {@link ArboraStoragePodBlockEntity} and spills it when broken. */
public class ArboraStoragePodBlock extends BaseEntityBlock {

    public static final MapCodec<ArboraStoragePodBlock> CODEC = simpleCodec(ArboraStoragePodBlock::new);

    public ArboraStoragePodBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArboraStoragePodBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client returns at once so the hand swings, and the menu is opened only in the
            // server branch below.
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof ArboraStoragePodBlockEntity pod) {
            // The pod itself serves as the menu provider. If the block entity at pos is missing or
            // of another type, nothing opens and the use is still consumed.
            player.openMenu(pod);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Comparing against the new block means a state change within this same block keeps the
        // items, and only a real replacement spills them.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ArboraStoragePodBlockEntity pod) {
            Containers.dropContents(level, pos, pod);
        }
        // This runs after the drop, because the inherited removal takes the block entity away once
        // the block changes.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
