/*
 * Holds a beam shield's state: azimuth in tenths of a degree, deployment ticks, the deploying
 * target, the last redstone input and the last handle time. tick moves deployTicks one step toward
 * 0 or the configured full count on each call. markChanged pushes the update tag to clients on
 * setting changes and when deployment leaves or reaches an end. setLevel registers server-side
 * shields in BeamShields and onChunkUnloaded removes them; shielded walks that registry to test
 * whether a fully deployed shield crosses a fire line. Deployment progress and azimuth also drive
 * the structure collision boxes and the shape cache key.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.defense.BeamShields;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.siege.BeamShieldGeometry;
import com.veltera.overgrownvegetation.siege.CannonBallistics;
import com.veltera.overgrownvegetation.siege.SiegeStructureShape;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 梁盾のコア。方位・展開進度・手回しハンドルの状態を保持し、構造の当たり形状と、
 * 砲撃の直線を展開済みの盾が遮るかの判定を担う。構造の共通処理は {@link SiegeStructureCore} と共通。
 */
public class BeamShieldBlockEntity extends BlockEntity implements GeoBlockEntity, SiegeStructureCore {

  /**
   * Azimuth in tenths of a degree. setAzimuth keeps it within 0..3599, while loadAdditional takes
   * the stored value as is.
   */
  private int azimuthTenths;

  /** 展開進度のティック数。0 で収折、{@code shieldDeployTicks} で完全展開 */
  private int deployTicks;

  /** 展開（true）か収折（false）か */
  private boolean deploying;

  /** 直前のレッドストーン入力 */
  private boolean powered;

  /** 最後にハンドルを回したゲーム時刻。未設定は {@link Long#MIN_VALUE} */
  private long lastHandleGameTime = Long.MIN_VALUE;

  private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

  private final ShapeCache shapeCache = new ShapeCache();

  /**
   * Filled lazily by structureTemplate on its first call.
   */
  private List<BlockPos> template;

  public BeamShieldBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.BEAM_SHIELD.get(), pos, state);
  }

  /** 現在の方位（度） */
  public double azimuth() {
    return azimuthTenths / 10.0;
  }

  /** 方位（度）を設定する（0.1°単位で保持） */
  public void setAzimuth(double azimuthDegrees) {
    // floorMod by 3600 folds a round-up to a full turn, and any negative value, back into range. A
    // normalized 359.96 rounds to 3600 tenths and becomes 0, and -150 tenths would become 3450.
    this.azimuthTenths =
        (int) Math.floorMod(Math.round(CannonBallistics.normalizeAzimuth(azimuthDegrees) * 10.0), 3600L);
    markChanged();
  }

  /** 展開進度（0..1）。0 で収折、1 で完全展開。 */
  public float deployProgress() {
    // The floor of 1 keeps a zero or negative config value from dividing by zero. With 40 ticks,
    // 10 deployTicks give 0.25. The clamp also bounds a loaded deployTicks that exceeds full.
    int full = Math.max(1, OvergrownVegetationConfig.COMMON.shieldDeployTicks.get());
    return Mth.clamp(deployTicks / (float) full, 0f, 1f);
  }

  /** 完全に展開しているか。 */
  public boolean isDeployed() {
    // This uses the same floor of 1, so with a config of 0 a single tick of deployment counts as
    // fully deployed.
    return deployTicks >= Math.max(1,
        OvergrownVegetationConfig.COMMON.shieldDeployTicks.get());
  }

  public boolean isFolded() {
    return deployTicks <= 0;
  }

  public boolean isDeploying() {
    return deploying;
  }

  public long lastHandleGameTime() {
    return lastHandleGameTime;
  }

  /**
   * 手回しハンドルで方位を回す。畳まれている時だけ回る。
   *
   * @return 回したら true。
   */
  public boolean turnHandle(int direction) {
    if (!isFolded()) {
      return false;
    }
    // Only the sign of direction matters. Any positive value turns one configured step forward and
    // any negative value one step back. A value of 0 turns nothing but still returns true and
    // records the time.
    double step = OvergrownVegetationConfig.COMMON.shieldHandleStep.get() * Math.signum(direction);
    setAzimuth(azimuth() + step);
    // Before a level is set, the handle time is left unchanged.
    if (level != null) {
      lastHandleGameTime = level.getGameTime();
    }
    markChanged();
    return true;
  }

  public void setDeploying(boolean deploying) {
    // Marking only on an actual change avoids sending client updates when the same value is set
    // again.
    if (this.deploying != deploying) {
      this.deploying = deploying;
      markChanged();
    }
  }

  /**
   * レッドストーン入力が変わったら展開・収折を切り替える。
   */
  public void setPowered(boolean powered) {
    if (powered != this.powered) {
      this.powered = powered;
      // powered is not in the update tag, so setChanged here only marks it for saving, even when
      // deploying already matches.
      setChanged();
      setDeploying(powered);
    }
  }

  public static void tick(Level level, BlockPos pos, BlockState state, BeamShieldBlockEntity be) {
    int full = Math.max(1, OvergrownVegetationConfig.COMMON.shieldDeployTicks.get());
    int before = be.deployTicks;
    // Moves one tick per call toward the target and clamps to 0..full, so at a matching end
    // nothing changes.
    be.deployTicks = Mth.clamp(before + (be.deploying ? 1 : -1), 0, full);
    if (be.deployTicks != before) {
      // 端点（収折・完全展開）を離れた時と到達した時だけクライアントへ同期する
      boolean edge = before == 0 || before == full;
      // before now holds the new value and is reused for the arrival check.
      before = be.deployTicks;
      if (!level.isClientSide && (edge || before == 0 || before == full)) {
        be.markChanged();
      }
    }
  }

  /** 変更を記録し、クライアントへ同期する。 */
  private void markChanged() {
    setChanged();
    if (level != null && !level.isClientSide) {
      // Passing the same state as both old and new with UPDATE_CLIENTS resends this block entity's
      // update packet without changing the block.
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
  }

  /**
   * 発射点から着弾点への直線を、着弾点近くの完全展開した梁盾が遮るかを判定する。
   */
  public static boolean shielded(ServerLevel level, Vec3 firePoint, Vec3 impactPoint) {
    // With the config off, no shot is ever shielded.
    if (!OvergrownVegetationConfig.COMMON.shieldBlocksBeam.get()) {
      return false;
    }
    double radius = OvergrownVegetationConfig.COMMON.shieldSearchRadius.get();
    // 着弾点周りの検索範囲（チャンク座標）
    int minX = Mth.floor((impactPoint.x - radius) / 16.0);
    int maxX = Mth.floor((impactPoint.x + radius) / 16.0);
    int minZ = Mth.floor((impactPoint.z - radius) / 16.0);
    int maxZ = Mth.floor((impactPoint.z + radius) / 16.0);
    for (BlockPos pos : BeamShields.positions(level)) {
      int cx = SectionPos.blockToSectionCoord(pos.getX());
      int cz = SectionPos.blockToSectionCoord(pos.getZ());
      // The range test is per chunk column, not by distance, and it runs before any chunk lookup.
      if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
        continue; // 検索範囲外
      }
      // ロード済みチャンクだけを読む（生成・ロードを起こさない）
      LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
      if (chunk == null) {
        continue;
      }
      if (chunk.getBlockEntities().get(pos)
          instanceof BeamShieldBlockEntity shield) {
        // 完全展開した盾だけが遮る
        if (shield.isDeployed()
            && BeamShieldGeometry.blocks(shield.getBlockPos(), shield.azimuth(), firePoint, impactPoint)) {
          // The first blocking shield ends the search.
          return true;
        }
      } else {
        // 盾が無くなった記録を落とす
        BeamShields.forget(level, pos);
      }
    }
    return false;
  }

  @Override
  public void setLevel(Level level) {
    super.setLevel(level);
    // Only server instances are registered, so client copies never take part in the shielded
    // search.
    if (level != null && !level.isClientSide()) {
      BeamShields.add(level, this);
    }
  }

  @Override
  public void onChunkUnloaded() {
    super.onChunkUnloaded();
    if (level != null && !level.isClientSide()) {
      // Unloading drops the record; shielded also drops records whose block entity is no longer a
      // shield.
      BeamShields.remove(level, worldPosition, this);
    }
  }

  /** 現在の方位でのパネルの基点。 */
  public Vec3 panelBase() {
    return BeamShieldGeometry.panelBase(worldPosition, azimuth());
  }

  // === SiegeStructureCore ===

  @Override public BlockPos structurePos() { return worldPosition; }

  @Override public Level structureLevel() { return level; }

  @Override public List<BlockPos> structureTemplate() {
    // Computed once per instance and then reused.
    if (template == null) {
      template = BeamShieldGeometry.template();
    }
    return template;
  }

  @Override public List<SiegeStructureShape.Box> structureBoxes() {
    // The boxes depend on deployProgress, so the structure shape changes while deploying or
    // folding.
    return BeamShieldGeometry.collisionBoxes(deployProgress());
  }

  @Override public double structureScale() {
    return BeamShieldGeometry.scale();
  }

  @Override public double structureAzimuth() {
    return azimuth();
  }

  @Override public ShapeCache structureShapeCache() {
    return shapeCache;
  }

  /** 方位5°刻みと展開進度32段から形状キャッシュのキーを作る */
  @Override public long shapeKey() {
    // The azimuth is rounded to 5-degree steps and multiplied by 64, then progress is added as a
    // level from 0 to 32. Because that level stays below 64, the two parts never overlap: 92.4
    // degrees at progress 0.5 gives 18*64+16=1168.
    return Math.round(azimuth() / 5.0) * 64L + Math.round(deployProgress() * 32.0f);
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return geoCache;
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = new CompoundTag();
    // Powered is left out of the client tag; only saveAdditional writes it.
    tag.putInt("Azimuth", azimuthTenths);
    tag.putInt("Deploy", deployTicks);
    tag.putBoolean("Deploying", deploying);
    tag.putLong("Handle", lastHandleGameTime);
    return tag;
  }

  @Nullable
  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    // create(this) builds the packet contents from getUpdateTag.
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Each key is optional, so a tag that lacks one, such as the update tag without Powered,
    // leaves that field unchanged.
    if (tag.contains("Azimuth")) {
      this.azimuthTenths = tag.getInt("Azimuth");
    }
    if (tag.contains("Deploy")) {
      this.deployTicks = tag.getInt("Deploy");
    }
    if (tag.contains("Deploying")) {
      this.deploying = tag.getBoolean("Deploying");
    }
    if (tag.contains("Powered")) {
      this.powered = tag.getBoolean("Powered");
    }
    if (tag.contains("Handle")) {
      this.lastHandleGameTime = tag.getLong("Handle");
    }
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putInt("Azimuth", azimuthTenths);
    tag.putInt("Deploy", deployTicks);
    tag.putBoolean("Deploying", deploying);
    tag.putBoolean("Powered", powered);
    tag.putLong("Handle", lastHandleGameTime);
  }
}
