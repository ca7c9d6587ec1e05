/*
 * Places the research table facing the player and opens its ResearchTableBlockEntity on use. The
 * screen opens through Forge's NetworkHooks, whose extra packet data carries the analyse slot
 * count ResearchLogic computes for this player. With that count the client builds its menu to
 * match the server's.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/** The research table, set facing as the base blueprints place it; use opens its {@link ResearchTableBlockEntity}. */
public class ResearchTableBlock extends BaseEntityBlock {

    /**
     * Rebuilds the block from its Properties; the facing is block state.
     */
    public static final MapCodec<ResearchTableBlock> CODEC = simpleCodec(ResearchTableBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public ResearchTableBlock(Properties properties) {
        super(properties);
        // NORTH is only the default, because placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Taking the opposite of the player's direction turns the table's front toward the placer,
        // so a player looking east gets a table facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL draws the table from its block-state model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every table gets an entity, which is what the use handler opens.
        return new ResearchTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client reports success at once; the server opens the screen.
            return InteractionResult.SUCCESS;
        }
        // A missing or foreign entity opens nothing, yet the click is still consumed. On the
        // server the player is a ServerPlayer, which openScreen needs.
        if (level.getBlockEntity(pos) instanceof ResearchTableBlockEntity table) {
            // The client's menu lays out as many analyse slots as the server's.
            NetworkHooks.openScreen((ServerPlayer) player, table,
                    buf -> buf.writeVarInt(ResearchLogic.analyzeSlotCount(player)));
        }
        return InteractionResult.CONSUME;
    }
}
