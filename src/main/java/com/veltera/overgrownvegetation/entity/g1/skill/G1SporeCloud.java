/*
 * An area entity that lingers for a set number of ticks, dosing living entities inside a cylinder
 * on the server and drawing particles on the client. Radius, haze flag and duration live in
 * synched entity data so both sides read the same values, while dose rate, slow settings and owner
 * are server-side fields. The spawn factory fills all state before adding the entity to the level,
 * the tick method branches by side, and the save and load methods persist the same values so a
 * reloaded cloud resumes at its saved age.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shared area effect - a "Spore Cloud" entity covering a cylindrical
 * volume. Its particles come from the custom {@link ModParticles} set: a
 * ground bloom that opens once, then a sparse volume with occasional motes.
 *
 * <p>Everything that renders or applies dose reads {@link #radius} live.
 */
public class G1SporeCloud extends Entity {

    static final int DOSE_INTERVAL = 10; // ticks between dose applications

    /**
     * These keys are registered against this class so the client copy of the entity receives
     * radius, haze and duration, which its particle code needs.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(G1SporeCloud.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> HAZE =
            SynchedEntityData.m_135353_(G1SporeCloud.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.m_135353_(G1SporeCloud.class, EntityDataSerializers.f_135028_);

    /**
     * Set only by spawn or load on the server; the client copy keeps the defaults, which is enough
     * because only the server applies doses.
     */
    private double dosePerSecond;
    /**
     * An amplifier of 0 is the weakest slow level and still applies the effect.
     */
    private int slowAmplifier = -1; // -1 = no movement debuff
    private int slowLinger;
    @Nullable
    private UUID owner; // the shooter is immune

    public G1SporeCloud(EntityType<? extends G1SporeCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // a cloud is mist - it washes through walls
    }

    /**
     * Always plays the ambient spawn sounds.
     */
    public static G1SporeCloud spawn(ServerLevel level, Vec3 at, float radius, int ticks,
                                     double dosePerSecond, int slowAmplifier, int slowLinger,
                                     boolean haze, @Nullable Entity owner) {
        return spawn(level, at, radius, ticks, dosePerSecond, slowAmplifier,
                slowLinger, haze, owner, true);
    }

    public static G1SporeCloud spawn(ServerLevel level, Vec3 at, float radius, int ticks,
                                     double dosePerSecond, int slowAmplifier, int slowLinger,
                                     boolean haze, @Nullable Entity owner, boolean ambientSound) {
        // All state is filled in before the entity is added to the level, so it is complete by its
        // first tick.
        G1SporeCloud cloud = new G1SporeCloud(ModG1.SPORE_CLOUD.get(), level);
        cloud.m_146884_(at);
        cloud.f_19804_.m_135381_(RADIUS, radius);
        cloud.f_19804_.m_135381_(HAZE, haze);
        cloud.f_19804_.m_135381_(DURATION, ticks);
        cloud.dosePerSecond = dosePerSecond;
        cloud.slowAmplifier = slowAmplifier;
        cloud.slowLinger = slowLinger;
        // Only the UUID is kept, so the owner's immunity survives saving and loading.
        cloud.owner = owner == null ? null : owner.m_20148_();
        level.m_7967_(cloud);
        if (ambientSound) {
            level.m_6263_(null, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                    SoundEvents.f_12441_, SoundSource.HOSTILE, 0.7f, 0.6f);
            level.m_6263_(null, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                    SoundEvents.f_11937_, SoundSource.HOSTILE, 0.25f, 1.6f);
        }
        return cloud;
    }

    @Override
    protected void m_8097_() {
        // A cloud built without spawn or load keeps these values: radius 2, no haze, 60 ticks.
        f_19804_.m_135372_(RADIUS, 2.0f);
        f_19804_.m_135372_(HAZE, false);
        f_19804_.m_135372_(DURATION, 60);
    }

    public float radius() { return f_19804_.m_135370_(RADIUS); }
    public boolean haze() { return f_19804_.m_135370_(HAZE); }
    public int duration() { return f_19804_.m_135370_(DURATION); }
    public double dosePerSecond() { return dosePerSecond; }

    /** Cylinder test: circular footprint of the radius, from 0.5 below the
     *  cloud up to radius + 1 above it. */
    public boolean contains(Vec3 point) {
        // Squared distances are compared, so no square root is needed. With r 2 and the cloud at y
        // 64, a point 1.9 blocks away at y 66.5 is inside; at y 67.1 it is above the top, 64 + 2 +
        // 1 = 67.
        float r = radius();
        double dx = point.f_82479_ - m_20185_(), dz = point.f_82481_ - m_20189_();
        return dx * dx + dz * dz <= r * r
                && point.f_82480_ >= m_20186_() - 0.5 && point.f_82480_ <= m_20186_() + r + 1.0;
    }

    /** 1 = freshly spat, fading to 0 over the last third of its life. */
    public float thickness() {
        // With duration 60, age 30 gives (60 - 30) / 20 = 1.5, clamped to 1; age 50 gives 0.5; age
        // 60 and later give 0.
        int dur = duration();
        return Mth.m_14036_((dur - f_19797_) / (dur / 3f), 0f, 1f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only draws particles and returns, so removal and dosing happen on the server
        // alone.
        if (m_9236_().m_5776_()) { clientParticles(); return; }
        // With duration 60 the cloud is removed on the first tick its age reaches 61.
        if (f_19797_ > duration()) { m_146870_(); return; }
        // Doses land at ages 1, 11, 21 and so on, so the first one comes near the start of the
        // cloud's life rather than after a full interval.
        if (f_19797_ % DOSE_INTERVAL == 1) applyToInside();
    }

    /** Doses every non-owner, non-plant living entity whose middle is inside
     *  the cloud, and applies the slow debuff to those that can be dosed. */
    private void applyToInside() {
        // The box bounds the cylinder as a broad filter; contains then rejects the box corners
        // that fall outside the circle.
        float r = radius();
        AABB box = new AABB(m_20185_() - r, m_20186_() - 0.5, m_20189_() - r,
                m_20185_() + r, m_20186_() + r + 1.0, m_20189_() + r);
        for (LivingEntity living : m_9236_().m_45976_(LivingEntity.class, box)) {
            if (owner != null && owner.equals(living.m_20148_())) continue;
            if (SporeExposureTracker.isPlantSide(living)) continue;
            // Tested at the entity's vertical middle, so a mob with only its feet in the cloud is
            // not dosed.
            if (!contains(living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0))) continue;
            // Each application delivers half a second's worth: dosePerSecond 4 gives 4 * 10 / 20 =
            // 2 per application.
            G1SporeDose.add(living, dosePerSecond * DOSE_INTERVAL / 20.0);
            // The slow follows the same eligibility rule as the dose, so a target that cannot be
            // dosed is not slowed.
            if (slowAmplifier >= 0 && G1SporeDose.canDose(living)) {
                // Lasting the interval plus slowLinger plus one tick means the effect is renewed
                // before it runs out while the target stays inside, and fades slowLinger ticks
                // after it leaves; slowLinger 20 gives 31 ticks.
                living.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        DOSE_INTERVAL + slowLinger + 1, slowAmplifier, false, true), this);
            }
        }
    }

    // ---------- client: the living bloom/volume ----------

    /** Density-scaled particle rates. */
    private void clientParticles() {
        var random = m_9236_().f_46441_;
        float r = radius();
        float thickness = thickness();
        // A cloud loaded at a later age skips the bloom.
        if (f_19797_ == 1) {
            // A compact one-shot bloom on the ground is the landing read. After
            // that the filled column stays sparse.
            int bloom = Mth.m_14167_(3.0F * r * r);
            // The bloom grows with area: r 2 gives ceil(3 * 4) = 12 particles, each within 60% of
            // the radius.
            for (int i = 0; i < bloom; i++) {
                Vec3 pos = randomInside(random, r * 0.6f);
                m_9236_().m_7106_(ModParticles.SPORE_BURST_CLOUD.get(),
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        (random.m_188500_() - 0.5) * 0.06, 0.01, (random.m_188500_() - 0.5) * 0.06);
            }
        }
        // The volume scales with thickness and area: r 2 at full thickness gives 10 particles per
        // tick, tapering to none as the cloud fades.
        int volume = Mth.m_14167_(thickness * 2.5F * r * r);
        for (int i = 0; i < volume; i++) {
            Vec3 pos = randomInside(random, r);
            m_9236_().m_7106_(ModParticles.SPORE_JET.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    (random.m_188500_() - 0.5) * 0.02, 0.005, (random.m_188500_() - 0.5) * 0.02);
        }
        // The vanilla-style motes are deliberately rare.
        if (random.m_188501_() < thickness * 0.15F * r) {
            // The chance per tick is thickness * 0.15 * r, so 0.3 at radius 2 and full thickness;
            // above a radius of about 6.7 it exceeds 1 and a mote appears every tick.
            Vec3 pos = randomInside(random, r);
            m_9236_().m_7106_(ParticleTypes.f_175833_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
        }
    }

    private Vec3 randomInside(RandomSource random, float spread) {
        // Mth.TWO_PI is 2π as a float, giving a uniform angle.
        double a = random.m_188500_() * Mth.TWO_PI;
        // The square root of a uniform value spreads points evenly over the disc's area; without
        // it they would crowd the centre.
        double d = spread * Math.sqrt(random.m_188500_());
        // Height spans from the cloud's base up to 0.8 of the spread plus 0.6 blocks.
        double y = m_20186_() + random.m_188500_() * (spread * 0.8 + 0.6);
        return new Vec3(m_20185_() + Math.cos(a) * d, y, m_20189_() + Math.sin(a) * d);
    }

    // ---------- rules ----------

    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
        f_19804_.m_135381_(HAZE, tag.m_128471_("Haze"));
        f_19804_.m_135381_(DURATION, tag.m_128451_("Duration"));
        // Age is restored so thickness and expiry continue from the saved point instead of
        // restarting the full duration.
        this.f_19797_ = tag.m_128451_("Age");
        this.dosePerSecond = tag.m_128459_("DosePerSecond");
        this.slowAmplifier = tag.m_128451_("SlowAmplifier");
        this.slowLinger = tag.m_128451_("SlowLinger");
        // The owner is optional and stays null when the tag has none.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", radius());
        tag.m_128379_("Haze", haze());
        tag.m_128405_("Duration", duration());
        tag.m_128405_("Age", f_19797_);
        tag.m_128347_("DosePerSecond", dosePerSecond);
        tag.m_128405_("SlowAmplifier", slowAmplifier);
        tag.m_128405_("SlowLinger", slowLinger);
        // Written only when set, matching load, which reads the owner back only when it is
        // present.
        if (owner != null) tag.m_128362_("Owner", owner);
    }
}
