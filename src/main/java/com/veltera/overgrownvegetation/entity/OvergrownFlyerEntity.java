/*
 * Provides an abstract base for flying, GeckoLib-animated pathfinder mobs. An integer action state
 * is kept in synched entity data and starts as STATE_FLY. isPerching and isStationary read it,
 * travel drops movement input while the mob is stationary, and every change to it recomputes the
 * entity's dimensions. Navigation accepts any destination and keeps path points at their own
 * height, fall damage is disabled, and air speed comes from movement speed.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class OvergrownFlyerEntity extends PathfinderMob implements GeoEntity, ParasitizedMob {
    /**
     * Values stored in DATA_ACTION_STATE. Only PERCH, FEED and REST count as stationary, so HOVER,
     * EAT, ATTACK and BITE still take movement input.
     */
    public static final int STATE_FLY = 0, STATE_PERCH = 1, STATE_HOVER = 2,
            STATE_EAT = 3, STATE_ATTACK = 4, STATE_FEED = 5, STATE_REST = 6,
            STATE_BITE = 7;
    static final int TRANSITION_TICKS = 3;

    protected static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(OvergrownFlyerEntity.class, EntityDataSerializers.INT);

    /**
     * GeckoLib animation state for this instance, created once and returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    protected OvergrownFlyerEntity(EntityType<? extends OvergrownFlyerEntity> type, Level level) {
        super(type, level);
        this.moveControl = new SmoothFlyingMoveControl(this, 20, true);
        // A negative malus makes a node type impassable. Fire danger, water, cocoa and fences are
        // therefore avoided, while water borders are allowed at a higher cost.
        this.setPathfindingMalus(BlockPathTypes.DANGER_FIRE, -1.0F);
        this.setPathfindingMalus(BlockPathTypes.WATER, -1.0F);
        // 水边高代价，水中禁行
        this.setPathfindingMalus(BlockPathTypes.WATER_BORDER, 16.0F);
        this.setPathfindingMalus(BlockPathTypes.COCOA, -1.0F);
        this.setPathfindingMalus(BlockPathTypes.FENCE, -1.0F);
        this.xpReward = 3;
    }

    /**
     * 飞行寻路：任意位置都视为可停落的目标点，地面高度直接取路径点自身高度，
     * 使低空飞行不被拉回地面。
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level) {
            @Override
            public boolean isStableDestination(BlockPos pos) {
                // Every position is accepted as a destination, so a path may end in mid-air.
                return true;
            }

            @Override
            protected double getGroundY(net.minecraft.world.phys.Vec3 vec) {
                // Returning the point's own Y keeps path points where they are instead of dropping
                // them to the ground.
                return vec.y;
            }
        };
        // Doors are never opened, but doorways can be passed through, and no path is planned by
        // floating on water.
        nav.setCanOpenDoors(false);
        nav.setCanFloat(false);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, STATE_FLY);
    }

    public int getActionState() {
        return this.entityData.get(DATA_ACTION_STATE);
    }

    public void setActionState(int state) {
        this.entityData.set(DATA_ACTION_STATE, state);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_ACTION_STATE.equals(accessor)) {
            // 动作切换时刷新体型
            this.refreshDimensions();
        }
    }

    /** 是否处于栖息动作。 */
    public boolean isPerching() {
        return this.getActionState() == STATE_PERCH;
    }

    /** 是否处于定点停驻动作（perch/feed/rest）。 */
    public boolean isStationary() {
        int s = this.getActionState();
        return s == STATE_PERCH || s == STATE_FEED || s == STATE_REST;
    }

    // 飞行生物不受坠落伤害
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier,
                                   net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    // 不做坠落检测，也不触发落地时的方块回调
    @Override
    protected void checkFallDamage(double fallDistance, boolean onGround,
                                   BlockState state, BlockPos pos) {
    }

    /**
     * True whenever the mob is off the ground, including while it hovers.
     */
    public boolean isFlapping() {
        return !this.onGround();
    }

    // 空中速度取移动速度（最低 0.4）的 0.02 倍
    @Override
    protected float getFlyingSpeed() {
        // Example: speed 0.25 is raised to 0.4, giving 0.008, and speed 0.6 gives 0.012.
        return Math.max(this.getSpeed(), 0.4F) * 0.02F;
    }

    /** 停驻时忽略移动输入，其余情况正常移动。 */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (this.isStationary()) {
            // The base movement step still runs on the current velocity; only new input is
            // dropped.
            super.travel(net.minecraft.world.phys.Vec3.ZERO);
        } else {
            super.travel(input);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
