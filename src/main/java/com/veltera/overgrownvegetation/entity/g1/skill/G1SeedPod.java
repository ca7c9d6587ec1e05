/*
 * Simulates a falling pod entity with a synced fuse; drop() spawns it with a position, velocity
 * and random yaw. Each tick it applies light gravity and drag. On the server it also plays a thud
 * at age 4 and a swell pulse in the second half of the fuse, at intervals from pulsePeriod(). When
 * age reaches the fuse, burst() discards it and runs G1SporeBlast half a block lower. Damage that
 * is not rejected instead breaks the pod without a burst. Fuse and age are saved, so a reloaded
 * pod continues its countdown.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 孢囊果:落下后引信计时，后半程按渐快的节拍脉冲发声，引信到点爆开，腐化周围一圈并散布孢子剂量。
 * 受到攻击时直接碎裂移除，不引爆。
 */
public class G1SeedPod extends Entity {

    /** 默认引信时长(tick)。 */
    public static final int FUSE_TICKS = 200;
    /**
     * These values are passed unchanged to G1SporeBlast.blast in burst().
     */
    static final int CORRUPT_RADIUS = 1;
    static final double CORRUPT_NOISE = 0.3;
    static final double AIR_PERCENT = 5;
    static final double DOSE = 150, DOSE_RADIUS = 2;

    /** 引信后半程的脉冲周期（t），随引信进度由慢到快：2s/1.3s/0.8s/0.5s。 */
    public static final int[] PULSE_PERIOD = {40, 26, 16, 10};

    /**
     * Kept in synced entity data rather than a plain field, so the fuse is stored through the
     * entity data system.
     */
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.m_135353_(G1SeedPod.class, EntityDataSerializers.f_135028_);

    public G1SeedPod(EntityType<? extends G1SeedPod> type, Level level) {
        super(type, level);
    }

    public static G1SeedPod drop(ServerLevel level, Vec3 at, Vec3 vel) {
        G1SeedPod pod = new G1SeedPod(ModG1.SEED_POD.get(), level);
        pod.m_146884_(at);
        pod.m_20256_(vel);
        pod.m_146922_(level.f_46441_.m_188501_() * 360f); // 随机初始朝向
        level.m_7967_(pod);
        return pod;
    }

    /** 查找范围内存活的孢囊果。 */
    public static List<G1SeedPod> near(Level level, Vec3 at, double radius) {
        // Searches a cube of half-size radius around the point, not a sphere, and keeps only
        // entities that are alive.
        return level.m_6443_(G1SeedPod.class, new AABB(at, at).m_82400_(radius), Entity::m_6084_);
    }

    @Override
    protected void m_8097_() {
        // Every pod starts with FUSE_TICKS until setFuse() or loading changes it.
        f_19804_.m_135372_(FUSE, FUSE_TICKS);
    }

    public int fuse() {
        return f_19804_.m_135370_(FUSE);
    }

    public void setFuse(int ticks) {
        // Clamped to at least 1, so a fuse of 0 or less still bursts once the pod's age reaches 1.
        f_19804_.m_135381_(FUSE, Math.max(1, ticks));
    }

    /** 按存活时间占引信的比例取脉冲周期；引信非正时取最快一档。 */
    public static int pulsePeriod(int age, int fuse) {
        float q = fuse <= 0 ? 1f : (float) age / fuse;
        // For example, with fuse 200: age 150 gives q=0.75, index 3, period 10; age 101 gives
        // q=0.505, index 2, period 16. q at 1 or more is clamped to the last entry.
        return PULSE_PERIOD[Math.min(PULSE_PERIOD.length - 1, (int) (q * PULSE_PERIOD.length))];
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_20068_()) {
            // Adds -0.04 to vertical speed each tick unless gravity is disabled for this entity.
            this.m_20256_(this.m_20184_().m_82520_(0, -0.04, 0)); // 轻重力
        }
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 v = this.m_20184_();
        // On the ground, horizontal speed is multiplied by 0.6 and vertical speed is zeroed; in
        // the air, all components are multiplied by 0.98.
        this.m_20256_(this.m_20096_() ? new Vec3(v.f_82479_ * 0.6, 0, v.f_82481_ * 0.6) : v.m_82490_(0.98));

        if (this.m_9236_() instanceof ServerLevel level) {
            if (this.f_19797_ == 4) { // 第 4 tick 的闷响
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.7F, 0.6F);
            }
            int fuse = this.fuse();
            // Returning right after burst() skips the pulse step on the tick the pod is removed.
            if (this.f_19797_ >= fuse) { this.burst(level); return; }
            // 引信后半程脉冲，音高随进度升高
            if (this.f_19797_ > fuse / 2 && this.f_19797_ % pulsePeriod(this.f_19797_, fuse) == 0) {
                level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.35F, 0.8F + 0.5F * this.f_19797_ / fuse);
            }
        }
    }

    private void burst(ServerLevel level) {
        // The position is read before discard so the blast and the sound use where the pod was.
        Vec3 at = this.m_20182_();
        this.m_146870_();
        // 爆心下移半格
        G1SporeBlast.blast(level, null, at.m_82520_(0, -0.5, 0), CORRUPT_RADIUS, CORRUPT_NOISE, AIR_PERCENT, DOSE, DOSE, DOSE_RADIUS, 0, 0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                ModSounds.G1_SAC_BURST.get(), SoundSource.HOSTILE, 0.7F, 1.1F);
    }

    /** 被攻击时碎裂移除，不引爆。 */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage the pod is invulnerable to, and hits on a pod already removed, are rejected.
        if (this.m_6673_(source) || this.m_213877_()) return false;
        // Breaking happens only on the server; on a client the method still returns true without
        // removing the pod.
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(ModBlocks.OVERGROWN_MOSS_LAYER.get())),
                    this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(), 8, 0.12, 0.1, 0.12, 0.05);
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.6F, 1.3F);
            this.m_146870_();
        }
        return true;
    }

    /**
     * Pickable until removed, so it can be targeted and hit, which triggers the break path.
     */
    @Override public boolean m_6087_() { return !this.m_213877_(); }

    /**
     * Other entities do not push the pod.
     */
    @Override public boolean m_6094_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The fuse is restored only when saved, otherwise the default stays; restoring Age lets
        // the countdown resume.
        if (tag.m_128441_("Fuse")) this.setFuse(tag.m_128451_("Fuse"));
        this.f_19797_ = tag.m_128451_("Age");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Fuse", this.fuse());
        tag.m_128405_("Age", this.f_19797_);
    }
}
