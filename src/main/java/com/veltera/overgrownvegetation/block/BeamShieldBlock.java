/*
 * Core block of a beam shield. It has no model of its own and takes its outline and collision from
 * its block entity's structure shapes. When placed, it surrounds itself with part blocks laid out
 * by BeamShieldGeometry.template(), and those parts are cleared when the block goes. An empty-hand
 * click is handled on the server: the hit point is converted into the shield's local frame using
 * azimuth and scale, then tested against the button zone and then the handle zone. The button
 * toggles deploying, the handle turns the azimuth, and redstone changes feed setPowered. All three
 * write state held by BeamShieldBlockEntity, whose tick advances the deployment.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.siege.BeamShieldGeometry;
import com.veltera.overgrownvegetation.siege.SiegeStructureShape;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 梁盾の核ブロック。周囲の胚構（{@link SiegeStructurePartBlock}）と共に置かれ、
 * 素手のクリックでボタン（展開・格納）と手回しハンドル（方位）を位置で振り分けて扱う。
 */
public class BeamShieldBlock extends BaseEntityBlock {
  public static final MapCodec<BeamShieldBlock> CODEC = simpleCodec(BeamShieldBlock::new);

  public BeamShieldBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return CODEC;
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // The shape comes from the block entity's structure shapes with BlockPos.ZERO as origin. If no
    // BeamShieldBlockEntity is at pos, a full cube is used instead.
    return level.getBlockEntity(pos) instanceof BeamShieldBlockEntity bs
        ? bs.structureShapes(BlockPos.ZERO)
        : Shapes.block();
  }

  @Override
  protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // Collision reuses the outline, so it follows the same azimuth and deployment-dependent boxes.
    return getShape(state, level, pos, context);
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    return RenderShape.INVISIBLE; // 見た目はブロックエンティティのモデルが担う
  }

  @Override
  public PushReaction getPistonPushReaction(BlockState state) {
    return PushReaction.BLOCK; // ピストンでは動かせない
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new BeamShieldBlockEntity(pos, state);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
      Level level, BlockState state, BlockEntityType<T> type) {
    // createTickerHelper only yields a ticker when type is BEAM_SHIELD. There is no side check, so
    // tick runs on both client and server.
    return createTickerHelper(type, ModBlockEntities.BEAM_SHIELD.get(),
        (lvl, p, st, be) -> BeamShieldBlockEntity.tick(lvl, p, st, be));
  }

  @Override
  public void setPlacedBy(
      Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    // Part blocks are placed first. The azimuth is then set to point away from the placer: a yaw
    // of 90 gives 270 degrees. With a null placer the azimuth stays at its initial 0.
    super.setPlacedBy(level, pos, state, placer, stack);
    // 胚構を実体化する
    SiegeStructurePartBlock.place(level, pos, BeamShieldGeometry.template(),
        ModBlocks.SIEGE_STRUCTURE_PART.get());
    // 設置者の向きの反対を方位とする
    if (level.getBlockEntity(pos) instanceof BeamShieldBlockEntity bs && placer != null) {
      bs.setAzimuth(placer.getYRot() + 180.0);
    }
  }

  @Override
  protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
    // Only a change to a different block clears the parts; a new state of this same block keeps
    // them.
    if (!state.is(newState.getBlock())) {
      // 核が消えたら胚構も取り除く
      SiegeStructurePartBlock.clear(level, pos, BeamShieldGeometry.template());
    }
    super.onRemove(state, level, pos, newState, isMoving);
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
      BlockHitResult hit) {
    // PASS when the block entity is missing lets the interaction fall through to other handling.
    if (!(level.getBlockEntity(pos) instanceof BeamShieldBlockEntity shield)) {
      return InteractionResult.PASS;
    }
    // The client reports success without acting; the zone tests and all state changes run only on
    // the server.
    if (level.isClientSide) {
      return InteractionResult.SUCCESS;
    }
    // 押された部位を盾のローカル座標で判別する
    Vec3 hitLocal = hit.getLocation();
    double[] localHit = SiegeStructureShape.toLocal(pos, shield.azimuth(),
        BeamShieldGeometry.scale(), hitLocal.x, hitLocal.y, hitLocal.z);
    // The button is tested before the handle, so a point inside both zones presses the button.
    if (BeamShieldGeometry.BUTTON_ZONE.contains(localHit[0], localHit[1], localHit[2])) {
      return pressButton(level, pos, player, shield);
    }
    if (BeamShieldGeometry.HANDLE_ZONE.contains(localHit[0], localHit[1], localHit[2])) {
      return turnHandle(level, pos, player, shield);
    }
    // ボタンでもハンドルでもなければ案内を出す
    player.displayClientMessage(Component.translatable("gui.overgrown_vegetation.shield.where"), true);
    return InteractionResult.CONSUME;
  }

  /** ボタン: 展開・格納の切替。展開には真下に頑丈な面が要る。 */
  private InteractionResult pressButton(Level level, BlockPos pos, Player player, BeamShieldBlockEntity shield) {
    // The toggle reads the deploying flag, not deployProgress, so pressing during deployment
    // reverses its direction.
    boolean deploy = !shield.isDeploying();
    // Only deploying needs a sturdy top face on the block below; folding is allowed anywhere.
    // Redstone goes through setPowered and does not pass this check.
    if (deploy && !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
      player.displayClientMessage(Component.translatable("gui.overgrown_vegetation.shield.needs_ground"), true);
      return InteractionResult.CONSUME;
    }
    shield.setDeploying(deploy);
    // A null player makes the sound play for everyone nearby, including the presser.
    level.playSound(null, pos, deploy ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
        SoundSource.BLOCKS, 0.9f, 0.7f);
    player.displayClientMessage(Component.translatable(deploy
        ? "gui.overgrown_vegetation.shield.deploying"
        : "gui.overgrown_vegetation.shield.folding"), true);
    return InteractionResult.CONSUME;
  }

  /** 手回しハンドル: 畳まれている時だけ方位を回す。 */
  private InteractionResult turnHandle(Level level, BlockPos pos, Player player, BeamShieldBlockEntity shield) {
    // Sneaking turns one step in the negative direction, otherwise positive. A false return means
    // the shield is not fully folded.
    if (!shield.turnHandle(player.isSecondaryUseActive() ? -1 : 1)) {
      player.displayClientMessage(Component.translatable("gui.overgrown_vegetation.shield.locked"), true);
      return InteractionResult.CONSUME;
    }
    level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 0.6f);
    // Locale.ROOT keeps the digits locale-independent, and %.0f rounds to whole degrees, so 92.4
    // shows as 92.
    player.displayClientMessage(Component.translatable("gui.overgrown_vegetation.shield.azimuth",
        String.format(Locale.ROOT, "%.0f", shield.azimuth())), true);
    return InteractionResult.CONSUME;
  }

  @Override
  protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
      BlockPos neighborPos, boolean movedByPiston) {
    super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
    // Runs only on the server. setPowered ignores repeated values, so only a rising or falling
    // signal changes deploying.
    if (level instanceof ServerLevel serverLevel
        && level.getBlockEntity(pos) instanceof BeamShieldBlockEntity shield) {
      shield.setPowered(serverLevel.hasNeighborSignal(pos));
    }
  }
}
