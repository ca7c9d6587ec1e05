package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Skill 1 "Spore Jet" projectile. A direct hit applies a spore dose and a
 * small amount of damage; a block hit bursts corruption around the struck
 * point and, in the overworld and nether, emits into the spore field.
 *
 * <p>{@link #launch} solves a launch direction whose simulated arc lands on
 * the target at the chosen muzzle speed, falling back to 45 deg when the
 * target is out of range.
 */
public class G1SporeBolt extends ThrowableItemProjectile {

    /**
     * Chance, rolled separately for each of the 8 blocks around a block hit, that the block also
     * bursts.
     */
    static final float SPLASH_CHANCE = 0.30f;
    static final double MISS_AIR_PERCENT = 1.00;

    private double dose;   // direct-contact dose
    private float damage;  // small direct HP chip

    public G1SporeBolt(EntityType<? extends G1SporeBolt> type, Level level) {
        super(type, level);
    }

    public G1SporeBolt(Level level, LivingEntity owner) {
        super(ModG1.SPORE_BOLT.get(), owner, level);
    }

    /** Set the load: {@code dose} is applied to a directly hit target;
     *  {@code damage} is dealt to it as well. */
    public G1SporeBolt setLoad(double dose, float damage) {
        this.dose = dose;
        this.damage = damage;
        return this;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPORE_SAC.get();
    }

    // ---------- ballistics ----------

    static final double GRAVITY = 0.03; // per tick: vx *= DRAG, vy = vy * DRAG - GRAVITY
    /**
     * Fraction of velocity kept each tick: after 100 ticks 0.99^100 ≈ 0.37 of the speed remains.
     */
    static final double DRAG = 0.99;

    /**
     * Unit launch direction from {@code from} toward {@code target} for a bolt
     * fired at {@code speed}. Targets steeper than 50 deg are aimed at along the
     * straight line; if even a 50 deg shot falls short of the target height, 45
     * deg is used; otherwise the pitch between the straight line and 50 deg that
     * lands on the target is found by bisection. A target directly above or
     * below gets a straight up or down direction.
     * Simulates the same per-tick integration Minecraft uses, so the solved
     * arc is what actually flies.
     */
    public static Vec3 launch(Vec3 from, Vec3 target, double speed) {
        double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_,
                dy = target.f_82480_ - from.f_82480_;
        double d = Math.sqrt(dx * dx + dz * dz);
        // A horizontal offset under 1e-4 would make dx/d and dz/d blow up, so a vertical shot is
        // returned instead; dy of exactly 0 counts as up.
        if (d < 1e-4) return new Vec3(0, dy >= 0 ? 1 : -1, 0);
        double pitch = Math.atan2(dy, d);
        double maxPitch = Math.toRadians(50);
        if (pitch >= maxPitch) {
            // Steep target: keep the straight-line pitch.
        } else if (heightAt(d, maxPitch, speed) < dy) {
            // 50 deg is treated as the highest-reaching pitch, so if it cannot reach dy no pitch
            // can. This also covers the -1e6 "never arrives" result when the target is beyond
            // horizontal range.
            pitch = Math.toRadians(45);
        } else {
            double lo = pitch, hi = maxPitch; // invariant: lo undershoots, hi overshoots
            // 16 halvings narrow a bracket at most 140 deg wide (-90 to 50) to about 0.002 deg.
            for (int i = 0; i < 16; i++) {
                double mid = (lo + hi) * 0.5;
                // A -1e6 "never arrives" result counts as undershooting, so it raises lo.
                if (heightAt(d, mid, speed) < dy) lo = mid; else hi = mid;
            }
            pitch = (lo + hi) * 0.5;
        }
        // Scaling the flat unit vector (dx/d, dz/d) by cos(pitch) keeps the result at length 1.
        double h = Math.cos(pitch);
        return new Vec3(dx / d * h, Math.sin(pitch), dz / d * h);
    }

    /** Height above 'from' when the simulation first reaches horizontal range
     *  {@code hd}, or -1e6 if it never gets there. */
    static double heightAt(double hd, double pitch, double speed) {
        double px = 0, py = 0, vx = Math.cos(pitch) * speed, vy = Math.sin(pitch) * speed;
        // 200 ticks caps the search; a shot still short after that counts as never arriving.
        for (int i = 0; i < 200; i++) {
            // Position advances with the velocity from before this tick's drag and gravity.
            double nx = px + vx, ny = py + vy;
            vx *= DRAG; vy = vy * DRAG - GRAVITY;
            // Interpolates within the tick that crosses hd: px=9, nx=11, hd=10 gives the height
            // halfway between py and ny.
            if (nx >= hd) return py + (ny - py) * (hd - px) / (nx - px);
            px = nx; py = ny;
            // Once the horizontal speed is spent the bolt no longer covers
            // range, so stop and report it as "never arrives".
            if (vx < 0.001) break;
        }
        return -1e6;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        if (target instanceof G1SeedPod) return false;
        // Plant-side mobs are not hit by the bolt.
        if (target instanceof LivingEntity living && SporeExposureTracker.isPlantSide(living)) return false;
        return super.m_5603_(target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // A slim visible jet: one trailing puff, not a contrail of particles.
        if (m_9236_().m_5776_() && f_19797_ > 1) {
            m_9236_().m_7106_(ModParticles.SPORE_JET.get(),
                    m_20185_(), m_20186_() + 0.1, m_20189_(),
                    (f_19796_.m_188500_() - 0.5) * 0.02, 0.01,
                    (f_19796_.m_188500_() - 0.5) * 0.02);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // The shooter is excluded, so a bolt overlapping its owner neither doses nor damages it.
        if (result.m_82443_() instanceof LivingEntity target && target != m_19749_()) {
            DamageSource src = (m_19749_() instanceof LivingEntity shooter)
                    ? m_269291_().m_269299_(this, shooter)
                    : m_269291_().m_269390_(this, null);
            // A target that is invulnerable to the hit gets no dose.
            if (!target.m_21275_(src)) G1SporeDose.add(target, dose);
            // A damage value of 0 or less skips the damage call, but the dose above still applies.
            if (damage > 0) target.m_6469_(src, damage);
        }
    }

    /** Game-test seam: simulate a direct solid-target contact deterministically. */
    public void hitForTests(LivingEntity target) {
        m_5790_(new EntityHitResult(target));
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // Corruption and spore-field work runs only on the server level.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        BlockPos pos = result.m_82425_();
        // This early return also skips the spore-field emission below.
        if (CorruptionSwitch.isOff() || SporeDeviceData.inhibits(server, pos, SporeDeviceData.Inhibit.CORRUPTION)) {
            return;
        }
        // A burst at the struck point plus lower-chance neighbors. Chunks
        // touched by this shot are collected and checked once each afterwards.
        LongOpenHashSet affectedChunks = new LongOpenHashSet();
        // converted counts successful bursts: the centre plus up to 8 neighbors, at most 9.
        int converted = NoisyCorruptionBurst.single(server, pos, affectedChunks) ? 1 : 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // On average 8 × 0.30 = 2.4 neighbors take part.
                if (server.f_46441_.m_188501_() >= SPLASH_CHANCE) continue;
                BlockPos neighbor = pos.m_7918_(dx, 0, dz);
                if (server.m_8055_(neighbor).m_60795_()) {
                    neighbor = neighbor.m_7495_(); // air neighbor: burst the block below it
                }
                if (NoisyCorruptionBurst.single(server, neighbor, affectedChunks)) converted++;
            }
        }
        // The counter and the biome checks run only if something converted. The set lets a chunk
        // touched by several bursts be checked once.
        if (converted > 0) {
            CorruptionCounter.record(server, converted);
            for (long affectedChunk : affectedChunks) {
                OvergrownBiomeConverter.maybeConvert(server, new ChunkPos(affectedChunk));
            }
        }
        // Only the overworld and the nether get a spore-field point at the impact.
        if (server.m_46472_() == Level.f_46428_ || server.m_46472_() == Level.f_46429_) {
            // Emits 1% of the field's fullAt value.
            SporeFieldServer.emitPoint(server, pos,
                    0.01 * DesignData.sporeField().fullAt());
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_() instanceof ServerLevel server) {
            // Impact FX: brief spray plus one motion puff, anchored at the impact point.
            server.m_8767_(ModParticles.SPORE_JET.get(), m_20185_(), m_20186_(), m_20189_(),
                    24, 0.25, 0.25, 0.25, 0.04);
            server.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                    m_20185_(), m_20186_() + 0.2, m_20189_(), 2, 0.2, 0.1, 0.2, 0.01);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.9f, 0.6f);
            // Removed after any impact, so one bolt resolves at most one hit.
            m_146870_();
        }
    }
}
