/*
 * Defines a horizontally facing machine block that owns a DecontaminatorBlockEntity and shows its
 * LIT flag. The block entity does the washing and sets LIT. The block gives it a ticker on the
 * server only, opens its menu on a right-click without an item, and spills its slots when the
 * block is replaced by a different block.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 除染装置。{@link DecontaminatorBlockEntity} が洗っている間 LIT が灯り、右クリックで槽を開く。
 */
public class DecontaminatorBlock extends BaseEntityBlock {

    /**
     * Built from the constructor; codec() returns this single instance.
     */
    public static final MapCodec<DecontaminatorBlock> CODEC = simpleCodec(DecontaminatorBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** 洗っている最中（ブロックエンティティが変わった時だけ書く）。 */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public DecontaminatorBlock(Properties properties) {
        super(properties);
        // The default state faces north and is unlit. Placement replaces the facing, and the block
        // entity's tick replaces LIT.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placing player. For example, a player looking east places it
        // with FACING west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DecontaminatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so washing runs only on the server. createTickerHelper also
        // yields null when the requested type is not the DECONTAMINATOR type.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.DECONTAMINATOR.get(), DecontaminatorBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success. The server opens the menu and consumes the click, even
        // when the block entity at pos is missing or of another type.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof DecontaminatorBlockEntity decontaminator) {
            player.openMenu(decontaminator);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // LIT の切り替えでは中身を出さない。
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DecontaminatorBlockEntity decontaminator) {
            Containers.dropContents(level, pos, decontaminator);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
