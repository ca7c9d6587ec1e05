package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.ParasitizedCreeperDetonation;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A siege bomb in flight. It flies ballistically: gravity pulls it down, a very light drag slowly
 * slows it, and it detonates on whatever it touches first, a block or a living thing other than a
 * {@link DorgaArchelausTitanicaEntity}.
 */
public class SiegeBombEntity extends Entity {

    /** Despawn the bomb if it has neither hit anything nor fallen out of the world within this. */
    private static final int MAX_LIFETIME_TICKS = 600;
    /** Downward acceleration per tick. */
    private static final double GRAVITY = 0.045;
    /** Velocity retained per tick: very light drag so the bomb slows a little across its flight. */
    private static final double DRAG = 0.995;

    /** Per-bomb random seed for the tumble, assigned at spawn. */
    private float spinSeed;
    /** Guards against a second detonation. */
    private boolean exploded;

    public SiegeBombEntity(EntityType<? extends SiegeBombEntity> type, Level level) {
        super(type, level);
        // Off so the bomb's box does not stop blocks being placed where it flies.
        this.blocksBuilding = false;
    }

    /**
     * Spawns a bomb at the given position already moving with the given velocity. {@code spinSeed}
     * randomizes the otherwise identical tumble so each shot looks distinct.
     */
    public SiegeBombEntity(Level level, Vec3 position, Vec3 velocity) {
        this(ModEntities.SIEGE_BOMB.get(), level);
        this.setPos(position.x, position.y, position.z);
        this.setDeltaMovement(velocity);
        // Drawn in [0, 360). Only this constructor draws it; a bomb built from type and level
        // alone keeps 0 unless a save supplies one.
        this.spinSeed = level.random.nextFloat() * 360.0F;
    }

    /** Per-bomb tumble offset for the renderer; constant for a bomb's whole flight. */
    public float spinSeed() {
        return this.spinSeed;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced state: the bomb is driven by its motion alone.
    }

    @Override
    public void tick() {
        super.tick();

        // Ballistic flight: gravity downward and a slight drag.
        Vec3 motion = this.getDeltaMovement();
        // Gravity is added before drag, so drag scales it too. From rest the first tick gives vy =
        // -0.045 * 0.995 = -0.044775. Falling speed levels off near -8.955 blocks/tick, where -(v
        // - 0.045) * 0.995 equals -v.
        motion = motion.add(0.0D, -GRAVITY, 0.0D).scale(DRAG);
        this.setDeltaMovement(motion);
        // Moving before the checks below means the collision flags read there describe this tick's
        // move.
        this.move(MoverType.SELF, motion);

        // The client only draws the trail. Lifetime, despawn and detonation are decided on the
        // server alone.
        if (this.level().isClientSide) {
            // A faint smoke wisp trailing the arc.
            this.level().addParticle(ParticleTypes.SMOKE,
                    this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
            return;
        }

        // 600 ticks is 30 seconds at 20 ticks per second. The floor is 8 blocks under the world's
        // minimum build height.
        if (this.f_19797_ > MAX_LIFETIME_TICKS || this.getY() < this.level().getMinBuildHeight() - 8) {
            this.discard();
            return;
        }

        // Detonate on block contact or on touching a living thing other than the titan.
        boolean onBlock = this.onGround() || this.f_19863_ || this.horizontalCollision;
        // Skipped once a block is touched. The box is widened 0.4 on each side so a near pass
        // counts, and the bomb itself is excluded from the search.
        boolean hitEntity = !onBlock && !this.level().getEntities(this,
                this.getBoundingBox().inflate(0.4D),
                entity -> entity instanceof LivingEntity le && le.isAlive()
                        && !(entity instanceof DorgaArchelausTitanicaEntity))
                .isEmpty();
        if (onBlock || hitEntity) {
            // The client branch returned above, so the level here is a ServerLevel.
            detonate((ServerLevel) this.level());
        }
    }

    /**
     * Detonates the bomb in place, runs the aftermath around the impact and removes the bomb.
     * Guarded so it can only go off once.
     */
    private void detonate(ServerLevel level) {
        // Both tick and hurt can reach this in the same tick; the flag makes the second call a
        // no-op.
        if (this.exploded) {
            return;
        }
        this.exploded = true;
        float power = OvergrownVegetationConfig.COMMON.siegeBombPower.get().floatValue();
        // Power is read from config at each detonation. No fire, and ExplosionInteraction.NONE
        // breaks no blocks, so the crater below is the only terrain damage.
        level.explode(this, ModDamageTypes.siegeBomb(level), null,
                this.getX(), this.getY(), this.getZ(), power, false, Level.ExplosionInteraction.NONE);
        // Runs before discard while the bomb's position is still at hand.
        afterBlast(level, this.position());
        this.discard();
    }

    /**
     * Everything the bomb does around the blast point after the explosion itself: carve a small
     * crater, corrupt the surface and jam purifiers. Both {@link #detonate} and {@link #detonateAt}
     * call this; neither step runs when its configured radius is zero or less, and the purifier jam
     * only runs together with the corruption.
     */
    private static void afterBlast(ServerLevel level, Vec3 center) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        // A small crater around the bomb; a radius of 0 leaves no hole at all.
        int craterRadius = config.siegeBombCraterRadius.get();
        if (craterRadius > 0) {
            carveMinimalCrater(level, BlockPos.containing(center), craterRadius,
                    config.siegeBombCraterMaxResistance.get().floatValue());
        }
        // Corrupt the ground around it.
        double corruptionRadius = config.siegeBombCorruptionRadius.get();
        if (corruptionRadius > 0.0D) {
            ParasitizedCreeperDetonation.corruptSurfaceDisc(level, center, corruptionRadius,
                    config.siegeBombCorruptionNoise.get());
            // And take the purifiers that would undo it offline.
            SporeDeviceBlockEntity.jamPurifiersInDisc(level, center, corruptionRadius);
        }
    }

    /** Explodes a bomb at the given position without a bomb entity, with the same aftermath. */
    public static void detonateAt(ServerLevel level, Vec3 position) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        // No source entity, because no bomb exists here. The damage type alone marks the blast as
        // a siege bomb.
        level.explode(null, ModDamageTypes.siegeBomb(level), null,
                position.x, position.y, position.z,
                config.siegeBombPower.get().floatValue(), false, Level.ExplosionInteraction.NONE);
        afterBlast(level, position);
    }

    /**
     * Scoops a small crater: destroys (with drops) every non-air, fluid-free block within
     * {@code radius} whose explosion resistance is below {@code maxResistance}.
     */
    public static void carveMinimalCrater(ServerLevel level, BlockPos center, int radius, float maxResistance) {
        // Keeps the cube positions inside the sphere. Radius 2 scans 125 positions and breaks at
        // most 33: the center, 6 at distance 1, 12 at √2, 8 at √3 and 6 at 2.
        int radiusSq = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radiusSq) {
                        continue;
                    }
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    // Fluid blocks, waterlogged ones included, are left alone. A block whose
                    // resistance equals the cap also survives.
                    if (state.isAir() || !state.getFluidState().isEmpty()
                            || state.getBlock().getExplosionResistance() >= maxResistance) {
                        continue;
                    }
                    // The true flag drops the broken block's items.
                    level.destroyBlock(pos, true);
                }
            }
        }
    }

    /** Immune to the shockwave of its own detonation (or any other blast). */
    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        // Its own explosion therefore neither pushes nor hurts it before it is discarded, and no
        // other blast sets it off.
        return true;
    }

    /** A bomb in flight can be struck. */
    @Override
    public boolean isPickable() {
        // Makes it targetable by hits, which detonate it through hurt.
        return !this.isRemoved();
    }

    /** Any hit detonates the bomb in place. Returns whether the hit was consumed. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the server detonates. A removed or already exploded bomb reports the hit as not
        // consumed.
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved() || this.exploded) {
            return false;
        }
        detonate(level);
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the tumble seed is persisted; exploded is not saved.
        this.spinSeed = tag.getFloat("SpinSeed");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("SpinSeed", this.spinSeed);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Visible up to 256 blocks away.
        return distSqr < 256.0D * 256.0D;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
