/*
 * Block for a spore device whose kind, purifier or diffuser, is fixed when the block instance is
 * built. The server-side SporeDeviceBlockEntity does the work. The state carries a horizontal
 * FACING chosen at placement and a LIT flag. A right-click on the server opens the device menu and
 * sends the kind's ordinal to the client. Replacing the block with a different one drops the slot
 * contents.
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
 * 孢子设备方块：净化器或扩散器，由构造时给的 {@link SporeDeviceKind} 决定。
 * 两者共用 {@link SporeDeviceBlockEntity}；供能时 LIT 亮起，右键打开设备界面。
 */
public class SporeDeviceBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** 正在供能（方块实体每 tick 写入）。 */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Held per block instance, so several registered blocks can share this class with different
     * kinds.
     */
    private final SporeDeviceKind kind;
    private final MapCodec<SporeDeviceBlock> codec;

    public SporeDeviceBlock(SporeDeviceKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
        // The codec is per instance and captures kind, so a block it decodes is rebuilt with the
        // same kind.
        this.codec = simpleCodec(p -> new SporeDeviceBlock(kind, p));
        // New devices face north and start unlit until placement or the block entity changes them.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    /** 这台设备是净化器还是扩散器。 */
    public SporeDeviceKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the opposite of the placer's horizontal view. A player looking north gets a
        // device facing south, its front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SporeDeviceBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns null for any block entity type other than SPORE_DEVICE.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // 只在服务端运转。
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.SPORE_DEVICE.get(), SporeDeviceBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; the menu is opened by the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Without a device block entity nothing opens, yet the click is still consumed. The kind
        // is sent as its ordinal, so SporeDeviceKind must have the same declaration order on both
        // sides.
        if (level.getBlockEntity(pos) instanceof SporeDeviceBlockEntity device) {
            // 客户端的菜单要先知道设备种类，才能摆出同样的槽位。
            net.minecraftforge.network.NetworkHooks.openScreen((net.minecraft.server.level.ServerPlayer) player, device,
                    buf -> buf.writeVarInt(kind.ordinal()));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // 只有换成别的方块时才把槽里的东西撒出来；LIT 的变化不算。
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SporeDeviceBlockEntity device) {
            Containers.dropContents(level, pos, device);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
