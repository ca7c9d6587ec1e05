/*
 * This is the block half of the ammo locker. Its state carries a horizontal FACING that defaults
 * to SOUTH, it draws its baked model, and it creates an AmmoCrateBlockEntity for its position.
 * Using the block on the server opens that entity's menu. Removing it spills the entity's stacks
 * before the inherited removal runs.
 */
package com.veltera.overgrownvegetation.base;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The camp's ammunition locker: holds an {@link AmmoCrateBlockEntity} and opens its chest menu on
 * use; breaking it spills the rounds.
 */
public class AmmoCrateBlock extends BaseEntityBlock {

    public static final MapCodec<AmmoCrateBlock> CODEC = simpleCodec(AmmoCrateBlock::new);
    /**
     * This reuses the vanilla horizontal facing property, so the state can only hold NORTH, EAST,
     * SOUTH or WEST.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public AmmoCrateBlock(Properties properties) {
        super(properties);
        // createBlockStateDefinition has already run inside super(properties), so FACING exists in
        // stateDefinition by the time this default is set.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block draw its baked block model, where BaseEntityBlock would otherwise
        // render nothing.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AmmoCrateBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu opens on the server; the client only swings the hand.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // If the block entity at pos is missing or of another type, the pattern check fails and
        // nothing opens, but the use still counts as handled.
        if (level.getBlockEntity(pos) instanceof AmmoCrateBlockEntity crate) {
            player.openMenu(crate);
        }
        // CONSUME marks the interaction as handled on the server, while the client side has
        // already answered SUCCESS.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only replacing the block spills the contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AmmoCrateBlockEntity crate) {
            // dropContents spawns each non-empty stack of the crate as an item entity at pos.
            Containers.dropContents(level, pos, crate);
        }
        // This call comes after the drop because the inherited removal takes the block entity away
        // once the block changes.
        super.onRemove(state, level, pos, newState, moved);
    }
}
