/*
 * Implements a projectile with three kinds chosen by a synced byte: snipe, pin and scatter. The
 * spawning constructor sets owner, kind, position, velocity, damage and pin length and turns the
 * spine to face its velocity; each tick the client draws a dust trail behind it while the server
 * removes it once its tick counter passes LIFETIME. An entity hit picks a damage source by kind,
 * applies damage and, for a pin that was not caught, adds the pinned effect and stops horizontal
 * motion; a block hit only plays sound and particles. Either hit removes the spine, and damage is
 * the only field this class writes to the tag.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModFlyers;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * A spine shot by the Acumnes: snipe, pin or scatter. It flies without gravity,
 * leaves a dust trail and expires after {@link #LIFETIME} ticks.
 */
public class AcumnesSpine extends ThrowableProjectile implements software.bernie.geckolib.animatable.GeoEntity {

    /** Drawn with GeckoLib (AcumnesSpineRenderer); it plays no animation of its own. */
    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Kind values stored as a byte in DATA_KIND; SNIPE is the default until the spawning
     * constructor sets another.
     */
    public static final int SNIPE = 0;
    public static final int PIN = 1;
    public static final int SCATTER = 2;

    /**
     * Server-side age limit: the spine is removed on the first tick its counter exceeds 60.
     */
    private static final int LIFETIME = 60;
    /**
     * The same dust is used for the flight trail, the burst under a pinned target and the block
     * impact.
     */
    private static final DustParticleOptions TRAIL =
            new DustParticleOptions(new Vector3f(0.73f, 1.0f, 0.0f), 0.9f);

    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.m_135353_(AcumnesSpine.class, EntityDataSerializers.f_135027_);

    /**
     * Default for spines built by the level-only constructor; the spawning constructor and loading
     * overwrite it.
     */
    private float damage = 12.0f;
    /**
     * Length in ticks of the pinned effect a PIN spine applies.
     */
    private int pinTicks;

    public AcumnesSpine(EntityType<? extends AcumnesSpine> type, Level level) {
        super(type, level);
    }

    public AcumnesSpine(Level level, LivingEntity owner, int kind, Vec3 start,
                        Vec3 velocity, float damage, int pinTicks) {
        super(ModFlyers.ACUMNES_SPINE.get(), level);
        this.m_5602_(owner);
        // Stored as a byte; the three kind values fit.
        this.f_19804_.m_135381_(DATA_KIND, (byte) kind);
        this.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        this.m_20256_(velocity);
        this.damage = damage;
        this.pinTicks = pinTicks;
        // h is the horizontal speed; for velocity (1, 1, 0), h is 1, yaw is atan2(1, 0) = 90
        // degrees and pitch atan2(1, 1) = 45 degrees.
        double h = velocity.m_165924_();
        // Mth.RAD_TO_DEG converts radians to degrees. Yaw comes from atan2(x, z) and pitch from
        // atan2(y, horizontal speed).
        this.m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * Mth.RAD_TO_DEG));
        this.m_146926_((float) (Mth.m_14136_(velocity.f_82480_, h) * Mth.RAD_TO_DEG));
        // Previous rotation is set equal to the current one so the first rendered frame does not
        // turn in from zero.
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_KIND, (byte) SNIPE);
    }

    public int kind() { return this.f_19804_.m_135370_(DATA_KIND); }

    @Override
    protected float m_7139_() { return 0.0f; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            Vec3 v = this.m_20184_();
            // Scatter spines emit 1 particle per tick and the others 3, spaced back along this
            // tick's velocity: with 3 they sit at t = 0, 1/3 and 2/3 of the step behind the spine.
            int trail = kind() == SCATTER ? 1 : 3;
            for (int i = 0; i < trail; i++) {
                double t = i / (double) trail;
                this.m_9236_().m_7106_(TRAIL,
                        this.m_20185_() - v.f_82479_ * t,
                        this.m_20186_() - v.f_82480_ * t,
                        this.m_20189_() - v.f_82481_ * t, 0.0, 0.0, 0.0);
            }
        } else if (this.f_19797_ > LIFETIME) {
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The owner is never hit, and neither is a player for whom m_5833_ or m_7500_ is true.
        if (!super.m_5603_(entity) || entity == this.m_19749_()) return false;
        if (entity instanceof Player player && (player.m_5833_() || player.m_7500_())) return false;
        // A multipart creature's hitbox reports as a PartEntity; judge it by its
        // parent, never hitting the owner's own parts.
        if (entity instanceof PartEntity<?> part) {
            Entity root = part.getParent();
            // A part owned by the spine's owner is skipped; otherwise a non-living parent is
            // always hit, and a living one only if isPrey passes with a null hunter.
            return root != this.m_19749_()
                    && (!(root instanceof LivingEntity l) || AcumnesEntity.isPrey(null, l));
        }
        // Any other entity must be living and pass isPrey, with the owner as hunter only when it
        // is living.
        return entity instanceof LivingEntity living
                && AcumnesEntity.isPrey(this.m_19749_() instanceof LivingEntity o ? o : null, living);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Damage, effects and sounds run on the server only.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Entity target = hit.m_82443_();
        int kind = kind();
        // Scatter spines deal arrow damage; the other kinds use the spine damage type.
        DamageSource source
                = kind == SCATTER
                ? level.m_269111_().m_269299_(this,
                        this.m_19749_() instanceof LivingEntity l ? l : null)
                : ModDamageTypes.acumnesSpine(
                        level, this, this.m_19749_());
        // Evaluated before damage is applied; a true result for a PIN spine skips the pin effect
        // below.
        boolean caught = target instanceof LivingEntity caughtTarget
                && caughtTarget.m_21275_(source);
        // Let consecutive scatter spines land through the hurt invulnerability
        // left by a previous spine.
        if (kind == SCATTER && target instanceof LivingEntity living && living.m_21225_() != null
                && living.m_21225_().m_7640_() instanceof AcumnesSpine) {
            living.invulnerableTime = 0;
        }
        target.m_6469_(source, damage);
        // The pin needs a PIN spine, an uncaught hit and a target still alive after the damage.
        if (kind == PIN && !caught && target instanceof LivingEntity living && living.m_6084_()) {
            living.m_147207_(new MobEffectInstance(
                            ModMobEffects.ACUMNES_PINNED.get(),
                            pinTicks, 0, false, false, false),
                    this.m_19749_());
            // Horizontal motion is zeroed and upward motion clamped to 0, so a pinned target can
            // still fall but not rise.
            living.m_20334_(0.0, Math.min(0.0, living.m_20184_().f_82480_), 0.0);
            living.f_19864_ = true;
            level.m_6263_(null, living.m_20185_(), living.m_20186_(), living.m_20189_(),
                    SoundEvents.f_12515_, SoundSource.HOSTILE, 1.4f, 0.5f);
            level.m_8767_(TRAIL, living.m_20185_(), living.m_20186_() + 0.1,
                    living.m_20189_(), 16, 0.3, 0.05, 0.3, 0.0);
        }
        // Scatter impacts are quieter (0.6) and higher pitched (1.4) than the other kinds (1.2 and
        // 0.8).
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12514_, SoundSource.HOSTILE,
                kind == SCATTER ? 0.6f : 1.2f, kind == SCATTER ? 1.4f : 0.8f);
        // Removed after its first entity hit, so one spine damages one entity.
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Vec3 loc = hit.m_82450_();
        // On blocks, scatter spines are quieter and burst 3 particles instead of 8.
        level.m_6263_(null, loc.f_82479_, loc.f_82480_, loc.f_82481_,
                SoundEvents.f_12515_, SoundSource.HOSTILE,
                kind() == SCATTER ? 0.5f : 1.0f, 0.8f);
        level.m_8767_(TRAIL, loc.f_82479_, loc.f_82480_, loc.f_82481_,
                kind() == SCATTER ? 3 : 8, 0.15, 0.15, 0.15, 0.0);
        this.m_146870_();
    }

    /**
     * Renders within 160 blocks, comparing squared distance against 25600.
     */
    @Override
    public boolean m_6783_(double distSqr) { return distSqr < 160.0 * 160.0; }

    @Override
    public boolean m_142391_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only damage is restored; kind and pin length are not read from the tag here.
        damage = tag.m_128457_("Damage");
    }

    public float damage() { return damage; }
}
