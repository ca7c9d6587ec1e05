package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.client.ClientSiegeBoss;
import com.veltera.overgrownvegetation.client.TitanicaAnimatable;
import com.veltera.overgrownvegetation.client.TitanicaAnimations;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.siege.SiegeData;
import com.veltera.overgrownvegetation.siege.TitanicaKinematics;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The siege raid boss. This entity is a render anchor plus a set of shell
 * hitboxes: its position, heading and pitch are dead-reckoned from
 * {@link SiegeData} every server tick, and its health mirrors the
 * {@link SiegeData} pool.
 *
 * <p>Hits on the {@link TitanicaHitboxEntity shell hitboxes} are forwarded
 * here, where {@link #hurt} applies the siege armor threshold and pushes the
 * resulting health back into {@link SiegeData}.
 */
public class DorgaArchelausTitanicaEntity extends Mob implements GeoEntity, TitanicaAnimatable {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Hitbox half-extent in model units. */
    private static final double HITBOX_HALF_UNITS = 216.0D;

    /** Shell hitboxes owned by this entity; null slots await (re)spawn. */
    private final TitanicaHitboxEntity[] hitboxes =
            new TitanicaHitboxEntity[TitanicaKinematics.partCount()];

    /**
     * True boss center (block units), dead-reckoned from {@link SiegeData}
     * during the server tick. Null until the first server tick.
     */
    @Nullable
    private Vec3 trueCenter;

    /**
     * Source and game time of the last hit passed through
     * {@link #hurtFromHitbox(DamageSource, float)}, so the same hit is not
     * applied twice within one tick.
     */
    @Nullable
    private DamageSource lastHitSource;
    private long lastHitGameTime = Long.MIN_VALUE;

    /**
     * The boss is moved only by tick() from SiegeData, so AI, gravity and physics are off.
     * Persistence and zero XP keep it from despawning or dropping experience.
     */
    public DorgaArchelausTitanicaEntity(EntityType<? extends DorgaArchelausTitanicaEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        f_19794_ = true;
        setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Forwards a shell hit to {@link #hurt}.
     *
     * @return false if the same source was already handled this game tick,
     *         otherwise the result of {@link #hurt}
     */
    public boolean hurtFromHitbox(DamageSource source, float amount) {
        long gameTime = level().getGameTime();
        // Sources are compared by reference. When one source reaches several shell hitboxes in the
        // same tick, only the first applies. A different source object in the same tick is applied
        // again.
        if (gameTime == lastHitGameTime && lastHitSource == source) {
            // Same hit already handled this tick.
            return false;
        }
        this.lastHitGameTime = gameTime;
        this.lastHitSource = source;
        return hurt(source, amount);
    }

    /**
     * Absolute block-space center of every model part right now, or null while
     * the boss is inactive. On the client the result is cached per game tick.
     */
    @Nullable
    public static Vec3[] currentPartCenters(Level level) {
        // The cache is static, so every boss instance on the client shares it. The returned array
        // is the cached one itself, so callers must not modify it.
        if (level.isClientSide) {
            long gt = level.getGameTime();
            if (clientCentersTick == gt && clientCenters != null) {
                return clientCenters;
            }
            clientCenters = computePartCenters(level);
            clientCentersTick = gt;
            return clientCenters;
        }
        return computePartCenters(level);
    }

    @Nullable
    private static Vec3[] clientCenters;

    private static long clientCentersTick = Long.MIN_VALUE;

    @Nullable
    private static Vec3[] computePartCenters(Level level) {
        double S = OvergrownVegetationConfig.COMMON.siegeScale.get();
        Vec3 pos;
        float yaw;
        float pitch;
        float neckYaw = 0f;
        float neckPitch = 0f;
        if (level.isClientSide) {
            if (!ClientSiegeBoss.isActive()) {
                return null;
            }
            // The partial tick is fixed at 1, so the result is the end-of-tick pose and does not
            // depend on the frame. That is what makes one cached result per game tick valid.
            float pt = 1f;
            pos = ClientSiegeBoss.position(pt);
            yaw = ClientSiegeBoss.yaw(pt);
            pitch = ClientSiegeBoss.pitch(pt);
            neckYaw = ClientSiegeBoss.neckYaw(pt);
            neckPitch = ClientSiegeBoss.neckPitch(pt);
        } else {
            if (!(level instanceof ServerLevel sl)) {
                return null;
            }
            SiegeData data = SiegeData.get(sl);
            if (!data.isActive()) {
                return null;
            }
            double elapsed = data.elapsed(sl);
            pos = data.positionAt(elapsed);
            yaw = data.yawAt(elapsed);
            pitch = data.pitchAt(elapsed);
            // The neck only turns toward the beam target while a beam phase is running.
            if (data.beamPhase() != 0) {
                float[] offs = TitanicaKinematics.neckOffsets(
                        pos, yaw, pitch, S, data.beamTarget());
                neckYaw = offs[0];
                neckPitch = offs[1];
            }
        }
        return TitanicaKinematics.partCenters(pos, yaw, pitch, S, neckYaw, neckPitch);
    }

    /**
     * Respawns missing shell hitboxes and moves every hitbox to its current
     * part center.
     */
    private void positionHitboxes(ServerLevel server) {
        Vec3[] centers = currentPartCenters(server);
        if (centers == null) {
            return;
        }
        // Only indices present in both arrays are handled. Extra hitboxes beyond the centers array
        // are neither moved nor respawned.
        for (int i = 0; i < hitboxes.length; i++) {
            if (i >= centers.length) {
                break;
            }
            TitanicaHitboxEntity hb = hitboxes[i];
            // A slot is rebuilt when it is empty, when its hitbox has died, or when the hitbox
            // sits in another level than this boss.
            if (hb == null || !hb.isAlive() || hb.level() != server) {
                hb = TitanicaHitboxEntity.create(server, i);
                // A failed create or a rejected add leaves the slot null, so it is retried on the
                // next tick.
                if (hb == null) {
                    continue;
                }
                hb.setOwner(this);
                // Place before adding so the hitbox enters the world at its part center.
                hb.placeAt(centers[i]);
                if (!server.addFreshEntity(hb)) {
                    continue;
                }
                hitboxes[i] = hb;
            }
            hb.placeAt(centers[i]);
        }
    }

    private void removeHitboxes() {
        for (int i = 0; i < hitboxes.length; i++) {
            if (hitboxes[i] != null) {
                hitboxes[i].discard();
                hitboxes[i] = null;
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Covers every removal path alike.
        removeHitboxes();
        super.remove(reason);
    }

    /** Attributes for the boss entity type. */
    public static AttributeSupplier.Builder createAttributes() {
        // The 1024 is only the starting value. syncFrom replaces both max and current health with
        // the siege pool.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 0.0D);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Configured hitbox size, scaled by siegeScale / 16.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // For example, siegeScale 16 gives scale 1, and siegeScale 32 with a width of 10 gives a
        // box 20 blocks wide.
        float scale = (float) (c.siegeScale.get() / 16.0D);
        return EntityDimensions.scalable(
                (float) ((double) c.siegeHitboxWidth.get()) * scale,
                (float) ((double) c.siegeHitboxHeight.get()) * scale);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling box around the true body center, sized by siegeScale.
        double s = OvergrownVegetationConfig.COMMON.siegeScale.get();
        // For example, siegeScale 1 gives ext 14.775, so the box is 29.55 wide, 6.875 above and
        // 5.625 below the center. It is built around the true center, not the entity position.
        double ext = 24.625D * s * 0.6D, up = 6.875D * s, down = 5.625D * s;
        Vec3 c = trueBodyCenter(1.0F);
        return new AABB(c.x - ext, c.y - down, c.z - ext, c.x + ext, c.y + up, c.z + ext);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Rendered at any distance.
        return true;
    }

    @Override
    public boolean isPickable() {
        // The anchor itself cannot be targeted or struck. Damage arrives only through
        // hurtFromHitbox from the shell hitboxes.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    // ── siege sync ──────────────────────────────────────────────────────────

    /** Pushes the siege health pools onto this entity. */
    public void syncFrom(SiegeData data) {
        // Max health is set first, because setHealth clamps to the current maximum.
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(Math.max(1.0F, data.getMaxHealth()));
        }
        // The floor of 1 keeps a synced health of zero or less from killing the entity and
        // triggering die().
        setHealth(Math.max(1.0F, data.getHealth()));
    }

    // ── center helpers ──────────────────────────────────────────────────────

    /** Center of this entity's own bounding box. */
    public Vec3 bodyCenter() {
        return position().add(0.0D, getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * The boss's true center. On the client this reads {@link ClientSiegeBoss};
     * on the server it is {@link #trueCenter}. Falls back to
     * {@link #bodyCenter()} when neither is available.
     */
    public Vec3 trueBodyCenter(float pt) {
        if (level().isClientSide) {
            return ClientSiegeBoss.isActive() ? ClientSiegeBoss.position(pt) : bodyCenter();
        }
        return trueCenter != null ? trueCenter : bodyCenter();
    }

    /** Offset from the interpolated entity center to the true body center. */
    public Vec3 renderOffset(float pt) {
        // The base is the interpolated entity center, with y raised by half the box height to
        // match bodyCenter().
        double baseX = Mth.lerp(pt, this.xOld, this.getX());
        double baseY = Mth.lerp(pt, this.yOld, this.getY()) + getBbHeight() * 0.5D;
        double baseZ = Mth.lerp(pt, this.zOld, this.getZ());
        return trueBodyCenter(pt).subtract(baseX, baseY, baseZ);
    }

    /**
     * Returns the point on the axis through {@code anchor} along
     * {@code forward}, clamped to ±13.5 × siegeScale, that lies closest to a
     * living non-spectator player; {@code anchor} if there is none.
     */
    private Vec3 anchorTo(ServerLevel level, Vec3 anchor, Vec3 forward) {
        // For example, siegeScale 2 lets the anchor slide up to 27 units of forward either way.
        double maxOff = 13.5D * OvergrownVegetationConfig.COMMON.siegeScale.get();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            double along = player.position().subtract(anchor).dot(forward);
            Vec3 candidate = anchor.add(forward.scale(Mth.clamp(along, -maxOff, maxOff)));
            // Rank players by their distance to the clamped point.
            double distance = player.position().distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // With no living non-spectator player, the entity stays at the siege position.
        return best != null ? best : anchor;
    }

    // ── movement: dead reckoning from siege data ────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            SiegeData data = SiegeData.get(sl);
            if (!data.isActive()) {
                // No active siege: remove the orphaned boss.
                discard();
                return;
            }
            double elapsed = data.elapsed(sl);
            Vec3 trueAnchor = data.positionAt(elapsed);
            // trueCenter keeps the unshifted siege position, while the entity itself is slid along
            // the axis toward the nearest player. renderOffset bridges the two.
            trueCenter = trueAnchor;
            float yaw = data.yawAt(elapsed);
            float pitch = data.pitchAt(elapsed);
            Vec3 forward = TitanicaKinematics.direction(yaw, pitch).scale(-1.0D);
            Vec3 anchor = anchorTo(sl, trueAnchor, forward);
            // The anchor is the body center; the entity position is the bottom of its box.
            setPos(anchor.x, anchor.y - getBbHeight() * 0.5D, anchor.z);
            // noPhysics is on, so any leftover velocity would only drift the entity between the
            // set positions.
            setDeltaMovement(Vec3.ZERO);
            setYRot(yaw);
            f_20883_ = yaw;
            f_20885_ = yaw;
            setXRot(data.pitchAt(elapsed));
            // Hitboxes follow the kinematic part centers, not this entity's shifted position.
            positionHitboxes(sl);
        }
    }

    // ── health: mirror of SiegeData ─────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() instanceof ServerLevel sl && SiegeData.get(sl).isDying()) {
            // No damage while the death sequence runs.
            return false;
        }
        // The armor is a flat subtraction. With siegeArmor 10, a hit of 25 deals 15 and a hit of 8
        // is rejected. Sources that bypass armor or invulnerability skip it.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount -= OvergrownVegetationConfig.COMMON.siegeArmor.get().floatValue();
            if (amount <= 0.0F) {
                return false;
            }
        }
        // Clear invulnerability frames so each forwarded hit can land.
        invulnerableTime = 0;
        boolean landed = super.hurt(source, amount);
        // Only hits that actually landed on the server are written back to the pool.
        if (landed && level() instanceof ServerLevel sl) {
            // Mirror the new health into the siege pool unless the death sequence has begun.
            SiegeData data = SiegeData.get(sl);
            if (!data.isDying()) {
                data.setHealthFromEntity(sl, getHealth());
            }
        }
        return landed;
    }

    @Override
    public void die(DamageSource source) {
        // Start the siege death sequence instead of dying; the body stays.
        if (level() instanceof ServerLevel sl) {
            // The entity stays alive at 1 health. Once the siege reports dying, hurt() refuses all
            // damage.
            SiegeData.get(sl).beginDeath(sl);
        }
        setHealth(1.0F);
    }
    /**
     * The only way to remove the boss is the discard in tick() when no siege is active.
     */
    @Override
    public void checkDespawn() {
    }

    @Override
    protected void checkInsideBlocks() {
    }

    /**
     * No fluid pushing or water state, so fluids cannot move the dead-reckoned position.
     */
    @Override
    protected boolean updateInWaterStateAndDoFluidPushing() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return false;
    }

    // ── misc ────────────────────────────────────────────────────────────────

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }


    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // ── fluids and fire ─────────────────────────────────────────────────────

    @Override
    public boolean isAffectedByFluids() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    protected void addPassenger(Entity passenger) {
    }


    // ── animation (geckolib) ─────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        TitanicaAnimations.register(this, controllers);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
    @Override
    public double titanicaAge(float partialTick) {
        // For example, tickCount 100 with partialTick 0.25 gives 100.25. This restarts at 0 for
        // each new entity.
        return this.f_19797_ + partialTick;
    }

}
