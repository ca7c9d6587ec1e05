/*
 * Places the husk facing back toward whoever placed it and gives each husk a
 * LithopleuraHuskBlockEntity. The animated render shape relies on that entity to draw the husk.
 * The block carries only FACING and has no ticker or use behaviour of its own.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/** The shell a lithopleura leaves behind, facing the way it lay; drawn by its block entity's GeckoLib model. */
public class LithopleuraHuskBlock extends BaseEntityBlock {

    /**
     * Rebuilds the block from its Properties; the facing lives in the block state, not the codec.
     */
    public static final MapCodec<LithopleuraHuskBlock> CODEC = simpleCodec(LithopleuraHuskBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public LithopleuraHuskBlock(Properties properties) {
        super(properties);
        // NORTH is only the default, because placement sets FACING from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here before the constructor and placement can set it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Taking the opposite of the player's direction turns the husk's front toward them: a
        // player looking north places a husk facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED; // 見た目はブロックエンティティのモデルが担う
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every husk gets an entity, since its model is drawn from it.
        return new LithopleuraHuskBlockEntity(pos, state);
    }
}
