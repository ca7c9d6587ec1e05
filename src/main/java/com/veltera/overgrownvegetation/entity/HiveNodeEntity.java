/*
 * A stationary, GeckoLib-animated mob that, on the server, records its block position in PhaseData
 * once, keeps a level-15 light block one block above itself, and broadcasts a spore particle burst
 * and pulse sound at a configured tick interval. A ritual binding stores a center position locally
 * and a yaw in synced entity data, where NaN means unbound. On every tick and after loading, the
 * facing is forced to that yaw plus 180 degrees. On death it asks PhaseData to kill the giant tree
 * within the configured radius, drops its record and clears its light block. Goals, pushing,
 * attacking and despawning are switched off.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Hive Node — a stationary core that registers itself with the phase data, keeps a light
 * block above itself and periodically pulses spores.
 */
public class HiveNodeEntity extends PathfinderMob implements GeoEntity {
    /**
     * Looped without end by the single controller added in registerControllers.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    /** Synced ritual yaw; NaN = not in a ritual. */
    private static final EntityDataAccessor<Float> DATA_RITUAL_YAW =
            SynchedEntityData.m_135353_(HiveNodeEntity.class, EntityDataSerializers.f_135029_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Center of the ritual this node is bound to. */
    @Nullable
    private BlockPos ritualCenter;
    /**
     * Not written to or read from NBT, so every newly created or loaded instance calls
     * recordHiveNode again on its first server tick.
     */
    private boolean registered;

    public HiveNodeEntity(EntityType<? extends HiveNodeEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20242_(true); // no gravity
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Stats come from MobStats under "hive_node", applied to the m_21552_ builder;
        // reapplyBaseStats rebuilds its defaults from this same method.
        return MobStats.apply(Mob.m_21552_(), "hive_node");
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_RITUAL_YAW, Float.NaN);
    }

    /**
     * Bind this node to a ritual at the given center. The node then faces
     * {@code yawToCenter + 180°} and cannot be turned.
     */
    public void setRitual(BlockPos center, float yawToCenter) {
        this.ritualCenter = center.m_7949_();
        // The yaw goes through synced data so both sides derive the same facing, and lockFacing
        // applies it at once rather than on the next tick.
        this.f_19804_.m_135381_(DATA_RITUAL_YAW, yawToCenter);
        this.lockFacing();
    }

    /** The ritual center this node is bound to, or null. */
    @Nullable
    public BlockPos ritualCenter() {
        return this.ritualCenter;
    }

    /** The synced ritual yaw, or NaN when this node is not bound. */
    public float ritualYaw() {
        return this.f_19804_.m_135370_(DATA_RITUAL_YAW);
    }

    /** The yaw the node is locked to (opposite {@link #ritualYaw}); NaN when not bound. */
    public float facingYaw() {
        float ritualYaw = this.ritualYaw();
        // Example: a ritual yaw of 90 gives m_14177_(270). An unbound node returns NaN without
        // calling m_14177_.
        return Float.isNaN(ritualYaw) ? Float.NaN : Mth.m_14177_(ritualYaw + 180f);
    }

    /** Keep the node non-rotatable: set body, head and pitch to its locked facing. */
    private void lockFacing() {
        float facingYaw = this.facingYaw();
        // Unbound nodes return here, so their rotation is left as it is.
        if (Float.isNaN(facingYaw)) {
            return;
        }

        // Each angle is set both through a setter and by a direct field write of the same value,
        // and pitch is forced to 0 the same way.
        this.m_146922_(facingYaw);
        this.f_19859_ = facingYaw;
        this.m_5618_(facingYaw);
        this.f_20884_ = facingYaw;
        this.m_5616_(facingYaw);
        this.f_20886_ = facingYaw;
        this.m_146926_(0f);
        this.f_19860_ = 0f;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Interaction does nothing beyond a client-side swing.
        if (hand == InteractionHand.MAIN_HAND && !this.m_21224_()) {
            return this.m_9236_().m_5776_() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void m_8099_() {
        // Stationary: no movement or targeting goals.
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // One controller with transition 0 that sets and continues the idle loop whatever the
        // animation state is.
        controllerRegistrar.add(new AnimationController<>(this, "idle", 0,
                state -> state.setAndContinue(IDLE_ANIM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The pose argument is ignored, so every pose gets the same box; 3f is passed as the
        // second argument for both width and height.
        return EntityDimensions.m_20395_(MobStats.width("hive_node", 3f),
                MobStats.height("hive_node", 3f));
    }

    /** The light block sits one block above the node's position. */
    private BlockPos lightPos() {
        // Recomputed from the current position on each call, so removeLight checks the block above
        // where the node is when it is removed.
        return this.m_20183_().m_7494_();
    }

    private void keepLight(ServerLevel level) {
        BlockPos pos = lightPos();
        // When m_46749_ is false the placement is skipped, and the check simply repeats on a later
        // 20-tick cycle.
        if (!level.m_46749_(pos)) return;
        // Only a block whose state reports m_60795_() is replaced, so other blocks above the node
        // are never overwritten.
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 15), 3);
        }
    }

    private void removeLight(ServerLevel level) {
        BlockPos pos = lightPos();
        // Clears the block only if it is still the light block, so anything that replaced the
        // light is kept.
        if (level.m_46749_(pos) && level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Record this node in the phase data once. */
    private void registerAsCore(ServerLevel level) {
        if (!this.registered) {
            PhaseData.get(level).recordHiveNode(this.m_20183_());
            this.registered = true;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs before the side split, so the facing is enforced on both client and server.
        this.lockFacing();

        if (this.m_9236_().m_5776_()) {
            this.spawnAmbientParticles();
            // The client only spawns motes; none of the server logic below runs there.
            return;
        }

        // Returns on any non-ServerLevel level or when m_21224_() is true, so a dying node stops
        // pulsing and relighting.
        if (!(this.m_9236_() instanceof ServerLevel level) || this.m_21224_()) return;

        this.registerAsCore(level);
        // Checks at counter values 1, 21, 41 and so on, putting the light back if it was removed.
        if (this.f_19797_ % 20 == 1) {
            this.keepLight(level);
        }

        // The config is read on every tick, so changes apply at once, and Math.max stops a zero or
        // negative value from reaching the modulo. Example: 60 pulses at ticks 0, 60, 120, while 0
        // becomes 1 and pulses every tick.
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.hiveNodePulseIntervalTicks.get());
        if (this.f_19797_ % interval == 0) {
            this.pulse(level);
        }
    }

    /** A periodic spore particle burst plus pulse sound. */
    private void pulse(ServerLevel level) {
        // 40 spore particles are centred at the node's mid-height.
        level.m_8767_(ParticleTypes.f_175833_,
                this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
                40, 1.6, 1.6, 1.6, 0.02);
        // The sound is played at the node's base position, not the mid-height used for the
        // particles.
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.HIVE_NODE_PULSE.get(), this.m_5720_(), 2.0f, 1.0f);
    }

    /** Occasional client-side motes drifting around the node. */
    private void spawnAmbientParticles() {
        // Proceeds only when m_188503_(3) returns 0.
        if (this.f_19796_.m_188503_(3) != 0) return;
        double spread = this.m_20205_() * 0.6;
        // Example for draws between 0 and 1: width 3 gives spread 1.8, so a draw of 0.75 puts x at
        // 0.25 × 1.8 × 2 = 0.9 from the centre. Height 3 with a draw of 0.5 puts y at 3 × 0.6 =
        // 1.8 above the base.
        double x = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * spread * 2.0;
        double y = this.m_20186_() + this.m_20206_() * (0.2 + this.f_19796_.m_188500_() * 0.8);
        double z = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * spread * 2.0;
        this.m_9236_().m_7106_(ParticleTypes.f_175833_, x, y, z, 0.0, -0.005, 0.0);
    }

    /* ----------------------------------------------------------------- */
    /*  Persistence / death                                              */
    /* ----------------------------------------------------------------- */

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The center is stored as a three-int array and the yaw only when bound, so absent keys
        // are what mark an unbound node on load.
        if (this.ritualCenter != null) {
            tag.m_128385_("ritualCenter", new int[]{
                    this.ritualCenter.m_123341_(), this.ritualCenter.m_123342_(), this.ritualCenter.m_123343_()});
        }
        if (!Float.isNaN(this.ritualYaw())) {
            tag.m_128350_("ritualYaw", this.ritualYaw());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reapply no-gravity and the base stats after loading.
        this.m_20242_(true);
        this.reapplyBaseStats();
        // Any array whose length is not 3 leaves the node with no center.
        int[] c = tag.m_128465_("ritualCenter");
        this.ritualCenter = c.length == 3 ? new BlockPos(c[0], c[1], c[2]) : null;
        // A missing yaw key restores NaN, keeping the node unbound.
        this.f_19804_.m_135381_(DATA_RITUAL_YAW,
                tag.m_128441_("ritualYaw") ? tag.m_128457_("ritualYaw") : Float.NaN);
        this.lockFacing();
    }

    /** Re-apply the configured base attribute values (max health, armor, armor toughness). */
    private void reapplyBaseStats() {
        // Defaults are built fresh from the current MobStats values, which override the base
        // values saved with the entity.
        AttributeSupplier defaults = createAttributes().m_22265_();
        for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_)) {
            AttributeInstance instance = this.m_21051_(attribute);
            // Only attributes present both on the entity and in the defaults are touched.
            if (instance != null && defaults.m_22258_(attribute)) {
                instance.m_22100_(defaults.m_22253_(attribute));
            }
        }
        // Example: saved health 40 against a new maximum of 30 is lowered to 30.
        if (this.m_21223_() > this.m_21233_()) this.m_21153_(this.m_21233_());
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The cleanup runs before super and only on the server, and it uses the same block
        // position that registerAsCore recorded.
        if (this.m_9236_() instanceof ServerLevel level) {
            // Destroying this node kills the giant tree near it.
            PhaseData.get(level).killGiantTreeNear(this.m_20183_(), DesignData.sporeField().giantTreeKillRadius());
            PhaseData.get(level).removeHiveNode(this.m_20183_());
            this.removeLight(level);
        }
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Covers removals whose reason reports m_146965_(), not only death.
        if (reason.m_146965_() && this.m_9236_() instanceof ServerLevel level) {
            this.removeLight(level);
        }
        super.m_142687_(reason);
    }

    /* ----------------------------------------------------------------- */
    /*  Static / docile                                                */
    /* ----------------------------------------------------------------- */

    @Override
    public boolean m_6785_(double distance) {
        return false; // never despawns
    }

    @Override
    public boolean m_6094_() {
        // Always false for this node.
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
        // never pushes other entities
    }

    @Override
    public void m_5997_(double x, double y, double z) {
        // completely stationary — ignore all pushes
    }

    /** Silent at rest. */
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.HIVE_NODE_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.HIVE_NODE_DEATH.get();
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Never takes status effects.
        return false;
    }

    @Override
    public boolean m_6779_(LivingEntity living) {
        return false; // never attacks
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Immune to these three environmental damage types.
        if (source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268671_)) {
            // Returning false means the node takes no damage from these sources.
            return false;
        }
        return super.m_6469_(source, amount);
    }
}
