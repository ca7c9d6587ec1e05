/*
 * Carries one player along the ritual path, computing its position each tick from its own tick
 * count on both client and server. setup fixes the synced origin, start point and yaw. pathPos
 * then lerps from the player's start toward the path mouth during the intro, and afterwards maps
 * file-space x/z samples into world space through a rotation. Only the server checks the rider,
 * grants the reward once at the strike tick and ends the ritual at the end tick. Losing the rider
 * in any way discards the seat, and the ritual entity then discards itself.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.item.PlantArmor;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 巣に向かって祈る儀式の座席。開始区間ではプレイヤーの立ち位置から経路の入口へ progress に従って
 * lerp し、その後は {@code hive_ritual_path.json} の経路に沿って乗客を運ぶ。乗客の向きは儀式の
 * 向きに固定する。むくり ({@link HiveRitualEntity#strikeTick}) で {@link PlantArmor#grant} により
 * 報酬を授ける。乗客が降りたら座席は消える。
 */
public class HiveRitualSeatEntity extends Entity {

    /**
     * Synced id of the ritual entity; it is -1 until setup runs.
     */
    private static final EntityDataAccessor<Integer> DATA_ANCHOR =
            SynchedEntityData.defineId(HiveRitualSeatEntity.class, EntityDataSerializers.INT);
    // 経路の座標系: ワールド位置 = origin + R(180 - ritualYaw) · (-fileX/16, fileY/16)
    // (R(θ)·(x,y) = (x·cosθ + y·sinθ, -x·sinθ + y·cosθ))。
    // 開始区間はプレイヤーの立ち位置 (start) から経路の入口へ lerp する。
    private static final EntityDataAccessor<Vector3f> DATA_ORIGIN =
            SynchedEntityData.defineId(HiveRitualSeatEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_START =
            SynchedEntityData.defineId(HiveRitualSeatEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Yaw is synced so that both sides can rebuild the same facing and path rotation every tick.
     */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(HiveRitualSeatEntity.class, EntityDataSerializers.FLOAT);

    /** 経路の Z の基準オフセット (px)。 */
    private static final double STAND_Z = 16.0D;

    /**
     * Keeps the reward to a single grant even though every later tick also passes strikeTick; it
     * is not saved, which matches shouldBeSaved returning false.
     */
    private boolean rewarded;

    public HiveRitualSeatEntity(EntityType<? extends HiveRitualSeatEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /** 配置直後にサーバーが呼ぶ。座標系の原点 = 本体の位置、開始点 = プレイヤー立ち位置、向き = 本体の yaw。 */
    public void setup(HiveRitualEntity anchor, Vec3 playerPos) {
        this.entityData.set(DATA_ANCHOR, anchor.getId());
        // The origin is the ritual's position, which start sets before calling setup.
        this.entityData.set(DATA_ORIGIN, anchor.position().toVector3f());
        this.entityData.set(DATA_START, playerPos.toVector3f());
        float yaw = anchor.getYRot();
        this.entityData.set(DATA_YAW, yaw);
        this.setYRot(yaw);
        this.f_19859_ = yaw;
        // Puts the seat at the time-0 path point so it begins there instead of at its creation
        // position.
        Vec3 p0 = this.pathPos(0.0D);
        this.setPos(p0.x, p0.y, p0.z);
    }

    public int anchorId() {
        return this.entityData.get(DATA_ANCHOR);
    }

    public float ritualYaw() {
        return this.entityData.get(DATA_YAW);
    }

    /**
     * Adds the partial tick to f_19797_ and divides by 20, giving fractional ritual seconds
     * between ticks.
     */
    public float seconds(float partialTick) {
        return (this.f_19797_ + partialTick) / 20.0F;
    }

    /** 現在が開始区間内か。 */
    public boolean inIntro() {
        // Compared in ticks: introSeconds 1.5 gives 30, so ticks 0 to 29 count as intro.
        return this.f_19797_ < HiveRitualPath.get().introSeconds() * 20.0D;
    }

    /**
     * Example: yaw 0 gives r = 180 degrees, so wx = fileX/16 and wz = -fileY/16. fileX 16 with
     * fileY 32 then lands 1 block toward +X and 2 toward -Z from the origin. Y is always the
     * origin's height.
     */
    private Vec3 fileToWorld(double fileX, double fileY) {
        Vector3f origin = this.entityData.get(DATA_ORIGIN);
        double r = Math.toRadians(180.0D - ritualYaw());
        double lx = -fileX / 16.0D;
        double ly = fileY / 16.0D;
        double wx = lx * Math.cos(r) + ly * Math.sin(r);
        double wz = -lx * Math.sin(r) + ly * Math.cos(r);
        return new Vec3(origin.x + wx, origin.y, origin.z + wz);
    }

    /** 儀式秒 t における経路上のワールド座標。開始区間の後は経路を再生する。 */
    private Vec3 pathPos(double t) {
        HiveRitualPath path = HiveRitualPath.get();
        if (t < path.introSeconds()) {
            Vector3f start = this.entityData.get(DATA_START);
            // The mouth lies on the path's centre line at file Y equal to STAND_Z minus touchPx;
            // for example, touchPx 4 gives 12 px, three quarters of a block from the origin.
            Vec3 mouth = this.fileToWorld(0.0D, STAND_Z - path.touchPx());
            // progress(t) is the lerp factor: 0 keeps the start point, 1 reaches the mouth, and
            // values outside 0..1 extrapolate past them.
            return new Vec3(start.x, start.y, start.z).lerp(mouth, path.progress(t));
        }
        // The file z sample is offset by STAND_Z, so a z of 0 maps to 16 px, one block from the
        // origin.
        return this.fileToWorld(path.x(t), STAND_Z + path.z(t));
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides from the tick count and synced data alone, so client and server
        // compute the same point; lerpTo discards server interpolation.
        Vec3 p = this.pathPos(this.f_19797_ / 20.0D);
        this.setPos(p.x, p.y, p.z);
        this.setYRot(ritualYaw());
        this.f_19859_ = this.getYRot();
        if (this.level().isClientSide) {
            return; // 以降は乗客の確認・むくり報酬・終了処理 (サーバーのみ)
        }
        Entity passenger = this.getFirstPassenger();
        if (passenger == null) {
            this.discard(); // 誰も乗っていない = 儀式は成立しない
            return;
        }
        // This runs before the end check, so if strikeTick equals endTick the reward still comes
        // before the ejection.
        if (this.f_19797_ >= HiveRitualEntity.strikeTick() && !this.rewarded
                && passenger instanceof ServerPlayer player) {
            this.rewarded = true;
            this.reward(player);
        }
        if (this.f_19797_ >= HiveRitualEntity.endTick()) {
            // Ejecting goes through removePassenger, which already discards the seat on the
            // server.
            this.ejectPassengers();
            this.discard();
        }
    }

    private void reward(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(
                "message.overgrown_vegetation.hive_ritual.received"), false);
        // sendParticles is a ServerLevel method, hence the type check before the effects.
        if (this.level() instanceof ServerLevel serverLevel) {
            // 胞子を舞わせて授与を演出する
            serverLevel.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    player.getX(), player.getY() + 0.6D, player.getZ(),
                    80, 0.6D, 0.4D, 0.6D, 0.03D);
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        // Reached at most once per seat because rewarded was set before this call.
        PlantArmor.grant(player);
    }

    // ---- 乗客制御 -------------------------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // A zero offset keeps the rider exactly on the seat's coordinates, matching positionRider.
        return Vec3.ZERO;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Places the rider on the seat's own coordinates, skipping any mounting offset, then locks
        // the rider's rotation.
        callback.accept(passenger, this.getX(), this.getY(), this.getZ());
        this.clampRotation(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        this.clampRotation(passenger);
    }

    /**
     * delta is subtracted from both getYRot and f_19859_, so the two keep their gap while the
     * facing snaps to the seat yaw. The full-turn count is kept: rider yaw 370 with seat yaw 0
     * gives delta 10 and yaw 360.
     */
    private void clampRotation(Entity passenger) {
        float yaw = this.getYRot();
        passenger.setYBodyRot(yaw);
        float delta = Mth.wrapDegrees(passenger.getYRot() - yaw);
        passenger.f_19859_ -= delta;
        passenger.setYRot(passenger.getYRot() - delta);
        passenger.setYHeadRot(yaw);
        float pitch = passenger.getXRot();
        // f_19860_ is lowered by the same pitch, so it keeps its gap to the new pitch of 0.
        passenger.f_19860_ -= pitch;
        passenger.setXRot(0.0F); // 祈りの間は真っ直ぐ前を向く
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // On the server any dismount ends the ritual by removing the seat; the ritual entity then
        // finds a dead seat and removes itself.
        super.removePassenger(passenger);
        if (!this.level().isClientSide) {
            this.discard();
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one rider, and only a player.
        return this.getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // 位置は各側が経路から計算するので、サーバーからの補間は無視する。
    }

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
        return false; // 使い捨て (再ログインで復活しない)
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 means no anchor; the zero vectors and yaw 0 hold until setup overwrites them.
        builder.define(DATA_ANCHOR, -1);
        builder.define(DATA_ORIGIN, new Vector3f());
        builder.define(DATA_START, new Vector3f());
        builder.define(DATA_YAW, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
