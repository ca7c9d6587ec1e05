/*
 * Places a motionless, animated ritual marker near a hive node and mounts the player on a
 * companion seat entity that carries them along the ritual path. start works out the position and
 * facing, then refuses if the player already rides a seat or if another ritual is within 12
 * blocks. Otherwise it spawns this entity and the seat and mounts the player. While the ritual
 * runs, the seat drives movement and the reward. This entity only mirrors the seat's life on the
 * server and discards itself on the first tick after the seat is gone. strikeTick and endTick
 * convert the path's timings into ticks at 20 per second for the seat.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 巣に向かって祈る儀式 (Hive Ritual) の本体。プレイヤーは座席 ({@link HiveRitualSeatEntity}) に乗り、
 * {@code assets/overgrown_vegetation/ritual/hive_ritual_path.json} の経路に沿って運ばれる。
 * 位置はサーバーが座席エンティティとして毎 tick 書き込む。むくり (strike_seconds) で報酬を授かる。
 * 本体は不動のアニメ表示のみ (衝突なし・攻撃不可・保存なし)。
 */
public class HiveRitualEntity extends Entity implements GeoEntity {

    /** アニメーションの名前。 */
    public static final String ANIMATION_NAME = "hive_ritual";
    /**
     * Truncates strike seconds times 20; with the default 17.2 s this gives tick 344.
     */
    public static int strikeTick() {
        return (int) (HiveRitualPath.get().strikeSeconds() * 20);
    }

    /**
     * The default 37 s gives 740; at this tick the seat ejects its rider and removes itself.
     */
    public static int endTick() {
        return (int) (HiveRitualPath.get().lengthSeconds() * 20);
    }

    /**
     * Plays the named animation once and holds its last frame rather than looping.
     */
    private static final RawAnimation RITUAL =
            RawAnimation.begin().thenPlayAndHold(ANIMATION_NAME);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private HiveRitualSeatEntity seat;

    public HiveRitualEntity(EntityType<? extends HiveRitualEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    // ---- 経路 -----------------------------------------------------------

    /** yaw の前方単位ベクトル (yaw 0 で +Z)。 */
    public static Vec3 forward(float yaw) {
        // Example: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0); the vector is always
        // horizontal with length 1.
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0.0D, Mth.cos(r));
    }

    // ---- 開始 (HiveNodeEntity から) -------------------------------------

    /**
     * 巣で儀式を開始する。儀式の中心が設定されていればその中心と向きを使い、なければプレイヤーから
     * 見た巣の方向を正面にする。近くに他の儀式がいれば開始しない。
     */
    public static boolean start(ServerLevel level, HiveNodeEntity node, ServerPlayer player) {
        if (player.getVehicle() instanceof HiveRitualSeatEntity) {
            return false; // 儀式中
        }
        // ---- 位置/向きを解決 ----
        // 中心が設定済みなら、その中心から forward 方向に 2 格の位置に保存済みの向きで置く。
        // 未設定なら、プレイヤーから巣への向きを正面とし、巣から 7 格手前 (プレイヤーの高さ) に置く。
        BlockPos innerCenter = node.ritualCenter();
        final Vec3 start;
        final float yaw;
        if (innerCenter != null) {
            yaw = node.ritualYaw();
            // The +0.5 centres the point on the block in X and Z, while Y stays at the block's
            // lower face.
            start = new Vec3(
                    innerCenter.getX() + 0.5, innerCenter.getY(), innerCenter.getZ() + 0.5)
                    .add(forward(yaw).scale(2.0D));
        } else {
            Vec3 out = node.position().subtract(player.position());
            // atan2(-dx, dz) is the inverse of forward(), so forward(yaw) points from the player
            // to the node; for example, a node 1 block toward +X gives yaw -90, and forward(-90)
            // is (1, 0, 0).
            yaw = (float) Math.toDegrees(Math.atan2(-out.x, out.z));
            start = new Vec3(node.getX(), player.getY(), node.getZ())
                    .subtract(forward(yaw).scale(7.0D));
        }
        // 近く (12 格以内) に他の儀式がいる場合は開始しない (重なり防止)
        AABB near = new AABB(start, start).inflate(12.0D);
        if (!level.getEntitiesOfClass(HiveRitualEntity.class, near).isEmpty()) {
            return false;
        }
        HiveRitualEntity ritual = ModEntities.HIVE_RITUAL.get().create(level);
        HiveRitualSeatEntity seatNew = ModEntities.HIVE_RITUAL_SEAT.get().create(level);
        // Either factory may return null; nothing has been added to the level yet, so returning
        // false is enough.
        if (ritual == null || seatNew == null) return false;

        // ---- 本体を置き、プレイヤーを座席に乗せる。乗れなければ両方を片付ける ----
        ritual.moveTo(start.x, start.y, start.z, yaw, 0.0F);
        level.addFreshEntity(ritual);
        // The player's current position becomes the intro start point that the seat lerps away
        // from.
        seatNew.setup(ritual, player.position());
        level.addFreshEntity(seatNew);
        // This link is what keeps the ritual alive in tick; it is set before mounting, and the
        // failure branch below discards both entities anyway.
        ritual.seat = seatNew;
        // The true argument forces the mount; if it still fails, both entities are already in the
        // level and must be removed here.
        if (!player.startRiding(seatNew, true)) {
            seatNew.discard();
            ritual.discard();
            return false;
        }
        player.displayClientMessage(
                Component.translatable("message.overgrown_vegetation.hive_ritual.begin"), true);
        // 祈りの鼓動 (低い pitch で重く鳴らす)
        level.playSound(null, start.x, start.y, start.z,
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0F, 0.5F);
        OvergrownVegetation.LOGGER.info(
                "HiveRitual: {} の儀式を {} (yaw {}) で開始、歩き始め {}",
                player.getName().getString(), BlockPos.containing(start), yaw, player.blockPosition());
        return true;
    }

    // ---- GeckoLib -------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "ritual", 0,
                state -> state.setAndContinue(RITUAL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ---- tick -----------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // seat is assigned only inside start on the server, so on the client it stays null;
        // without this return the client copy would discard itself on every tick.
        if (this.level().isClientSide) {
            return;
        }
        // 本体は不動。座席と経路は {@link HiveRitualSeatEntity#tick} が駆動する。
        if (this.seat == null || !this.seat.isAlive()) {
            this.discard(); // 座席が消えたら本体も消す (取り残し防止)
        }
    }

    // ---- 不動・接触なし -------------------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // 毎回使い捨て・再ログインで復活しない
    }

    /**
     * Left empty because shouldBeSaved returns false and the only state, the seat link, is held on
     * the server alone.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
