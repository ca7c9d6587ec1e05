/*
 * Core block of a multi-block siege cannon whose aim, inventory and firing live in
 * SiegeCannonBlockEntity. Placing it first lays structure parts from
 * SiegeCannonGeometry.template() around the core, then aims the barrel from the placer's yaw.
 * Replacing it with a different block drops the stored items and clears parts from that same
 * template. The outline and collision shapes both come from the block entity. Clicks and redstone
 * do their work only on the server: a sneaking click opens the menu, a plain click seats the
 * player, and neighbour changes pass the current signal to the block entity.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.entity.SiegeCannonSeatEntity;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The siege cannon's core block. It is placed with its structure parts around it
 * ({@link SiegeStructurePartBlock}); a click mans the cannon, a sneaking click opens its loading
 * menu, and a rising redstone edge fires it.
 */
public class SiegeCannonBlock extends BaseEntityBlock {

    /**
     * Codec built by simpleCodec from the properties-only constructor; codec() returns it.
     */
    public static final MapCodec<SiegeCannonBlock> CODEC = simpleCodec(SiegeCannonBlock::new);

    public SiegeCannonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shapes are block-local, so the structure is built around BlockPos.ZERO; a full cube
        // while no cannon block entity is present.
        return level.getBlockEntity(pos) instanceof SiegeCannonBlockEntity cannon
                ? cannon.structureShapes(BlockPos.ZERO)
                : Shapes.block();
    }

    /**
     * Collision reuses the outline, so entities bump into the whole structure shape the block
     * entity builds, or a full cube while it is absent.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // 見た目はブロックエンティティのモデルが担う
    }

    /**
     * Pistons cannot push the core, so it stays where its structure parts and block entity were
     * laid out.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    /**
     * The block entity is also the Container emptied in onRemove and the menu provider handed to
     * openScreen.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SiegeCannonBlockEntity(pos, state);
    }

    /**
     * createTickerHelper hands back the ticker only when the requested type is the registered
     * cannon type, and null for any other type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client only steps the aim for drawing; the server also counts the reload down.
        return level.isClientSide()
                ? createTickerHelper(type, ModBlockEntities.SIEGE_CANNON.get(), SiegeCannonBlockEntity::clientTick)
                : createTickerHelper(type, ModBlockEntities.SIEGE_CANNON.get(), SiegeCannonBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The parts go down before the aim is set, at positions taken from the template relative
        // to pos.
        SiegeStructurePartBlock.place(level, pos, SiegeCannonGeometry.template(),
                ModBlocks.SIEGE_STRUCTURE_PART.get());
        // The barrel points where the placer looks.
        if (level.getBlockEntity(pos) instanceof SiegeCannonBlockEntity cannon && placer != null) {
            // With no placer, the block entity keeps whatever azimuth it starts with.
            cannon.setAzimuth(SiegeCannonGeometry.azimuthFromYaw(placer.getYRot()));
        }
    }

    /**
     * Items are dropped before super.onRemove runs, while the block entity at pos can still be
     * read.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a different block spills the loaded shells and powder and clears the parts.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof SiegeCannonBlockEntity cannon) {
                Containers.dropContents(level, pos, cannon);
            }
            // Clearing uses the same template as placement, so the removed positions match the
            // placed ones.
            SiegeStructurePartBlock.clear(level, pos, SiegeCannonGeometry.template());
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Without a cannon block entity the click passes on to other handlers.
        if (!(level.getBlockEntity(pos) instanceof SiegeCannonBlockEntity cannon)) {
            return InteractionResult.PASS;
        }
        // The client only reports success so the hand swings; the server makes the real choice
        // below.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // isSecondaryUseActive is the sneaking case.
        if (player.isSecondaryUseActive()) {
            // The client's menu reads the cannon's position from the extra data.
            net.minecraftforge.network.NetworkHooks.openScreen((ServerPlayer) player, cannon,
                    buf -> buf.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }
        // A plain click hands the player, the level and the cannon to SiegeCannonSeatEntity.mount.
        SiegeCannonSeatEntity.mount((ServerLevel) level, pos, cannon, player);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Server only; the cannon fires on the rising edge of the signal.
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof SiegeCannonBlockEntity cannon) {
            // The current signal goes through on every neighbour change, both on and off, so the
            // block entity also sees the signal drop before the next rise.
            cannon.setPowered(serverLevel, serverLevel.hasNeighborSignal(pos));
        }
    }
}
