package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.defense.GunTurrets;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The gun turret. Its {@link GunTurretBlockEntity} holds the magazine and does the aiming and
 * firing; the block carries the engagement MODE and whether growth has smothered it (OVERGROWN).
 * Rounds in hand load the magazine, a sneaking empty-handed click cycles the mode, any other click
 * opens the magazine, and a redstone signal holds fire.
 */
public class GunTurretBlock extends BaseEntityBlock {

    public static final MapCodec<GunTurretBlock> CODEC = simpleCodec(GunTurretBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Which threats the turret may shoot at. */
    public static final EnumProperty<GunTurretMode> MODE = EnumProperty.create("mode", GunTurretMode.class);
    /** Growth has covered the turret: it holds its rounds but does not fire. */
    public static final BooleanProperty OVERGROWN = BooleanProperty.create("overgrown");

    public GunTurretBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MODE, GunTurretMode.DUAL)
                .setValue(OVERGROWN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE, OVERGROWN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED; // 見た目はブロックエンティティのモデルが担う
    }

    /** A turret that can shoot as far as its block is concerned: a gun turret not overgrown. */
    public static boolean isWorking(BlockState state) {
        return state.getBlock() instanceof GunTurretBlock && !state.getValue(OVERGROWN);
    }

    /**
     * Covers or clears the turret at {@code pos}. The magazine stays in the block entity either
     * way; the working-turret registry follows the new state.
     */
    public void setOvergrown(Level level, BlockPos pos, BlockState state, boolean overgrown) {
        BlockState next = state.setValue(OVERGROWN, overgrown);
        if (next != state) {
            level.setBlock(pos, next, Block.UPDATE_ALL);
        }
        if (!level.isClientSide()) {
            GunTurrets.sync(level, pos, next);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GunTurretBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client runs its own aim and fire gate for the effects; the server does the rest.
        return level.isClientSide()
                ? createTickerHelper(type, ModBlockEntities.GUN_TURRET.get(), GunTurretBlockEntity::clientTick)
                : createTickerHelper(type, ModBlockEntities.GUN_TURRET.get(), GunTurretBlockEntity::serverTick);
    }

    @Nullable
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Only rounds are poured in by hand; null hands anything else on to the plain use.
        if (!(level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret) || !turret.canPlaceItem(0, stack)) {
            return null;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A full magazine takes nothing; the click then opens it instead.
        return turret.loadFromHand(stack) > 0 ? InteractionResult.CONSUME : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player.isSecondaryUseActive()) {
            // DUAL → AIR → GROUND → DUAL, shown on the action bar.
            GunTurretMode next = state.getValue(MODE).next();
            level.setBlock(pos, state.setValue(MODE, next), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5F, 0.8F);
            player.displayClientMessage(next.label(), true);
            return InteractionResult.CONSUME;
        }
        player.openMenu(turret);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Server only; setPowered marks the entity changed only when the signal flips.
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret) {
            turret.setPowered(serverLevel.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Covering or a mode change keeps the block; only a different block spills the magazine.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret) {
            Containers.dropContents(level, pos, turret);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
