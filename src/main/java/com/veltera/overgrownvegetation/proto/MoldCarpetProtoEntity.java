/*
 * A wandering mob that climbs walls. On the server, each tick decides whether it is climbing,
 * syncs that flag to clients and caps upward speed while climbing. On clients, the synced flag and
 * the shared `wallBeside` probe drive a smoothed horizontal flow vector and a 0 to 1 tilt, kept
 * with previous-tick copies for the renderer.
 */
package com.veltera.overgrownvegetation.proto;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 原型：网状霉菌实体。平地闲逛；贴到墙就开始攀爬
 * （WallClimberNavigation + 攀爬上升速度夹紧）。
 */
public class MoldCarpetProtoEntity extends PathfinderMob {

    /**
     * Only the server writes this flag, in `tick`. Both sides read it through `isClimbing`.
     */
    private static final EntityDataAccessor<Boolean> CLIMBING =
            SynchedEntityData.defineId(MoldCarpetProtoEntity.class, EntityDataSerializers.BOOLEAN);

    /** 攀爬时的最大上升速度（/tick）。 */
    static final double CLIMB_SPEED = 0.06;

    // ── 客户端渲染用的滞后值 ──
    public double flowX, flowZ, flowXOld, flowZOld; // 平滑后的每 tick 水平位移
    public Direction wall = Direction.NORTH;        // 最近贴着的墙
    public float tilt, tiltOld;                     // 贴墙程度 0→1

    public MoldCarpetProtoEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.12D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 0.0D);    // 不自动上台阶
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default is false, and it must be defined here before `tick` can get or set the flag.
        builder.define(CLIMBING, false);
    }

    @Override
    protected void registerGoals() {
        // 只有随机游荡。
        this.goalSelector.addGoal(1, new RandomStrollGoal(this, 1.0D, 30));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // 墙面也可作为路径。
        return new WallClimberNavigation(this, level);
    }

    public boolean isClimbing() {
        return this.entityData.get(CLIMBING);
    }

    @Override
    public boolean onClimbable() {
        // 攀爬态由服务端计算并同步。
        return this.isClimbing();
    }

    @Override
    public void jumpFromGround() {
        // 不跳跃。
    }

    @Override
    public void tick() {
        super.tick();
        // The server branch returns early, so the flow and tilt fields change only on the client.
        if (!this.level().isClientSide) {
            // 横向碰撞，或悬空且旁边有墙，即视为攀爬。
            this.entityData.set(CLIMBING, this.horizontalCollision || !this.onGround() && wallBeside() != null);
            // 攀爬时限制上升速度。
            if (this.isClimbing()) {
                Vec3 v = this.getDeltaMovement();
                // The clamp only lowers upward speed, so 0.2 becomes 0.06, while falling or slower
                // rising passes through unchanged.
                if (v.y > CLIMB_SPEED) {
                    this.setDeltaMovement(v.x, CLIMB_SPEED, v.z);
                }
            }
            return;
        }
        // 客户端：位移的平滑滞后值，供渲染拉伸网。
        this.flowXOld = this.flowX;
        this.flowZOld = this.flowZ;
        // `dx` is this tick's x movement, measured against `f_19854_`.
        double dx = this.getX() - this.f_19854_;
        double dz = this.getZ() - this.f_19856_;
        // This is exponential smoothing at 6% per tick. With a steady `dx` of 0.1 and `flowX` at
        // 0, the first tick gives 0.006, and the value approaches 0.1 over time.
        this.flowX += (dx - this.flowX) * 0.06;
        this.flowZ += (dz - this.flowZ) * 0.06;

        // 贴墙姿态：平滑过渡 tilt，并记住贴着的墙面。
        this.tiltOld = this.tilt;
        // Clinging needs the synced climbing flag, no ground contact and a wall found by the local
        // probe; if any is missing, tilt eases back toward 0.
        Direction clingFace = (isClimbing() && !onGround()) ? wallBeside() : null;
        if (clingFace != null) {
            this.wall = clingFace; // 离墙后保留上一面
        }
        // Tilt covers 30% of the remaining gap each tick, so it goes 0, 0.3, 0.51, 0.657 toward 1.
        this.tilt += ((clingFace != null ? 1.0F : 0.0F) - this.tilt) * 0.3F;
    }

    /** 紧贴的水平方向墙面（无则 null）：碰撞箱向各方向外扩后检查是否有碰撞。 */
    public Direction wallBeside() {
        AABB box = this.getBoundingBox();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // The probe grows the box 0.08 toward `d` along one horizontal axis only. Shrinking it
            // 0.01 vertically keeps floor and ceiling contact from counting as a wall.
            AABB probe = box.expandTowards(d.getStepX() * 0.08, 0.0, d.getStepZ() * 0.08)
                    .deflate(0.0, 0.01, 0.0);
            if (!this.level().noCollision(this, probe)) {
                // The first hit in `Plane.HORIZONTAL` order wins, so at a corner only one face is
                // reported.
                return d;
            }
        }
        return null;
    }

    /** 渲染的网会超出碰撞箱，剔除范围放大。 */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is 2.5 larger on every side, so the net is still drawn when it spreads
        // past the hitbox.
        return getBoundingBox().inflate(2.5, 2.5, 2.5);
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // It never despawns because of distance from players.
        return false;
    }

    // 不可被推挤。
    @Override
    public boolean isPushable() {
        return false;
    }
}
