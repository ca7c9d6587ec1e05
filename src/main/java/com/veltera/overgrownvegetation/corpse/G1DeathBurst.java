package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The G1 death burst: a noisy corruption sphere around the body
 * ({@link NoisyCorruptionBurst#deathSphere}), a spore-field point emission, a spore cloud and jet,
 * flying flesh / log / moss fragments, splashing droplets and the sac sound.
 *
 * <p>Scaling is volume-based: {@code size = cbrt(width² × height)}. The sphere radius is
 * {@code round(0.5 + size)} clamped to 1–3, the air percentage is {@code 23 × size} clamped to
 * 5–60. Nothing corrupts while corruption is switched off or inhibited by a spore device; the
 * spore-field emission and the cloud only happen in the overworld and the nether.</p>
 */
public final class G1DeathBurst {

    private G1DeathBurst() {}

    static final double RADIUS_BASE = 0.5;
    static final int MAX_RADIUS = 3;
    static final double SPHERE_NOISE = 0.8;

    static final double AIR_PERCENT_PER_SIZE = 23.0;
    static final double AIR_PERCENT_MIN = 5.0;
    static final double AIR_PERCENT_MAX = 60.0;

    /** The spread radius of the death cloud. */
    static final double CLOUD_RADIUS_BASE = 0.8;
    static final double CLOUD_RADIUS_PER_SIZE = 1.1;
    /** Spore jet particles per squared cloud radius at full density. */
    static final double CLOUD_DOTS_PER_RADIUS_SQ = 120.0;
    static final int CLOUD_MAX = 700;
    static final double CLOUD_FULL_PERCENT = 40.0;
    /** Cloud puffs per squared cloud radius at full density. */
    static final double PUFFS_PER_RADIUS_SQ = 8.0;
    static final int PUFFS_MIN = 3;
    static final int PUFFS_MAX = 60;

    /** Cloud density where corruption does not run. */
    static final double CLOUD_DENSITY_WHEN_OFF = 0.0;

    /** The flying wreckage of the burst: size-scaled item fragments. */
    static final double FRAGMENTS_BASE = 8.0;
    static final double FRAGMENTS_PER_SIZE = 14.0;
    static final int FRAGMENTS_MAX = 40;
    static final double FRAGMENT_SPEED_MIN = 0.12;
    static final double FRAGMENT_SPEED_MAX = 0.30;
    static final double FRAGMENT_UP_MIN = 0.15;
    static final double FRAGMENT_UP_MAX = 0.40;

    /** Droplets splashing out of the tear. */
    static final double JUICE_BASE = 8.0;
    static final double JUICE_PER_SIZE = 12.0;
    static final int JUICE_MAX = 36;
    static final double JUICE_SPREAD_BASE = 0.5;
    static final double JUICE_SPREAD_PER_SIZE = 1.0;

    /** Bigger bodies burst with a lower pitch and a louder sound. */
    static final float PITCH_BASE = 0.82f;
    static final float PITCH_PER_SIZE = 0.15f;
    static final float VOLUME_BASE = 0.8f;
    static final float VOLUME_PER_SIZE = 0.35f;

    /**
     * One death-animation tick: bursts and removes the body once its death time reaches
     * {@code collapseTicks} (at most {@link CorpseCollapse#COLLAPSE_TICKS}).
     */
    public static void tickDeath(LivingEntity entity, int collapseTicks) {
        entity.f_20919_++;
        // collapseTicks above 19 are capped, so the burst never comes later than CorpseCollapse's
        // placement tick.
        if (entity.f_20919_ < Math.min(collapseTicks, CorpseCollapse.COLLAPSE_TICKS)) return;
        // The removed check keeps the burst from firing twice.
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.m_213877_()) return;
        burst(level, entity.m_20182_(), entity.m_20205_(), entity.m_20206_());
        entity.m_142687_(Entity.RemovalReason.KILLED);
    }

    /** Burst size = cube root of the volume width² × height (at least 0.01 under the root). */
    static double size(float width, float height) {
        // Defaults 0.6 × 0.6 × 1.95 = 0.702 give size ≈ 0.889. The 0.01 floor keeps size at least
        // ≈ 0.215.
        return Math.cbrt(Math.max(0.01, (double) width * width * height));
    }

    static int sphereRadius(double size) {
        // Math.round rounds halves up: size 0.889 gives round(1.389) = 1, size 1.0 gives 2, and
        // size 2.0 or more reaches the cap of 3.
        return Mth.m_14045_((int) Math.round(RADIUS_BASE + size), 1, MAX_RADIUS);
    }

    static double airPercent(double size) {
        // Size 0.889 gives ≈ 20.4 %. The 60 % cap is reached at size ≈ 2.61; the smallest size
        // gives 4.95, clamped to 5.
        return Mth.m_14008_(AIR_PERCENT_PER_SIZE * size, AIR_PERCENT_MIN, AIR_PERCENT_MAX);
    }

    /**
     * The death cloud's density from the air percentage: reaches full density at
     * {@link #CLOUD_FULL_PERCENT}.
     */
    static double cloudDensity(double airPercent) {
        // 20.4 % gives density 0.51; 40 % or more gives 1.
        return Mth.m_14008_(airPercent / CLOUD_FULL_PERCENT, 0.0, 1.0);
    }

    /**
     * The full death burst at {@code pos} with the body's size ({@code width}/{@code height}).
     * Server side only. Returns the air percentage (5–60, or 0 when corruption does not run here or
     * the dimension is neither the overworld nor the nether).
     */
    public static double burst(ServerLevel level, Vec3 pos, float width, float height) {
        return burst(level, pos, width, height, 1.0, true);
    }

    /**
     * The death burst with the corruption sphere. Server side only.
     *
     * @param sporeMultiplier scales the cloud, jet, fragment and droplet counts, clamped to [0,1];
     *        1 = the full burst.
     * @param playSound whether the sac sound plays.
     * @return the air percentage, as for {@link #burst(ServerLevel, Vec3, float, float)}.
     */
    public static double burst(ServerLevel level, Vec3 pos, float width, float height,
                               double sporeMultiplier, boolean playSound) {
        return burst(level, pos, width, height, sporeMultiplier, playSound, true);
    }

    /**
     * @param sporeMultiplier scales the cloud, jet, fragment and droplet counts, clamped to [0,1].
     * @param playSound whether the sac sound plays.
     * @param withSphere whether the noisy corruption sphere is placed around the burst.
     * @return the air percentage, as for {@link #burst(ServerLevel, Vec3, float, float)}.
     */
    public static double burst(ServerLevel level, Vec3 pos, float width, float height,
                               double sporeMultiplier, boolean playSound, boolean withSphere) {
        double size = size(width, height);
        RandomSource random = level.f_46441_;
        // Cloud, jet and sound come from half the body height; fragments and droplets use their
        // own height ranges.
        Vec3 ribcage = pos.m_82520_(0, height * 0.5, 0);

        int radius = sphereRadius(size);
        // corruption switched off or held back by a spore device here: no sphere, no spores
        boolean corrupts = !CorruptionSwitch.isOff()
                && !SporeDeviceData.inhibits(level, BlockPos.m_274446_(pos), SporeDeviceData.Inhibit.CORRUPTION);
        ResourceKey<Level> dim = level.m_46472_();
        // airborne spores only in the overworld and the nether
        boolean overworld = dim == Level.f_46428_ || dim == Level.f_46429_;

        // Stays 0 unless corruption runs here and the dimension is the overworld or nether.
        double airPercent = 0;
        if (corrupts) {
            if (withSphere) {
                NoisyCorruptionBurst.deathSphere(level, pos, radius, SPHERE_NOISE, false);
            }
            if (overworld) {
                airPercent = airPercent(size);
                // Emission is the air fraction of fullAt; 20.4 % emits 0.204 × fullAt.
                SporeFieldServer.emitPoint(
                        level, BlockPos.m_274446_(pos), airPercent / 100.0
                                * DesignData.sporeField().fullAt());
            }
        }

        // With density 0 there are no puffs and no jet, but fragments, droplets and sound still
        // happen.
        double density = corrupts && overworld ? cloudDensity(airPercent) : 0.0;
        density *= Mth.m_14008_(sporeMultiplier, 0.0, 1.0);

        double puffRadius = CLOUD_RADIUS_BASE + CLOUD_RADIUS_PER_SIZE * size;
        if (density > 0) {
            int puffs = Mth.m_14045_(
                    (int) Math.round(density * PUFFS_PER_RADIUS_SQ * puffRadius * puffRadius),
                    sporeMultiplier >= 1.0 ? PUFFS_MIN : 1, PUFFS_MAX);
            level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                    ribcage.f_82479_, ribcage.f_82480_, ribcage.f_82481_,
                    puffs, puffRadius * 0.4, Math.max(0.2, height * 0.3), puffRadius * 0.4, 0.02);
        }

        // Defaults give round(0.51 × 120 × 3.16) ≈ 194 jet particles, capped at 700.
        int jetPower = Math.min(CLOUD_MAX,
                (int) Math.round(density * CLOUD_DOTS_PER_RADIUS_SQ * puffRadius * puffRadius));
        if (jetPower > 0) {
            level.m_8767_(ModParticles.SPORE_JET.get(),
                    ribcage.f_82479_, ribcage.f_82480_, ribcage.f_82481_,
                    jetPower, puffRadius * 0.45, Math.max(0.3, height * 0.35), puffRadius * 0.45, 0.03);
        }

        // flying wreckage: flesh, overgrown log and moss fragments
        ItemParticleOption guts = new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack(Items.f_42583_));
        ItemParticleOption chunk = new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack((ItemLike) ModBlocks.OVERGROWN_LOG.get()));
        ItemParticleOption mossChunk = new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack((ItemLike) ModBlocks.OVERGROWN_MOSS_LAYER.get()));
        // The cap applies before the multiplier. Defaults give round(20.45) = 20, or 10 at a
        // multiplier of 0.5.
        int fragments = (int) Math.round(Math.min(FRAGMENTS_MAX, FRAGMENTS_BASE + FRAGMENTS_PER_SIZE * size)
                * Mth.m_14008_(sporeMultiplier, 0.0, 1.0));
        // Faster fragments for bigger bodies: 1.07 at the default size.
        double speedScale = 0.8 + 0.3 * size;
        for (int i = 0; i < fragments; i++) {
            float pick = random.m_188501_();
            // ~40 % flesh, ~35 % log, ~25 % moss
            ItemParticleOption option = pick < 0.4f ? guts : pick < 0.75f ? chunk : mossChunk;
            double angle = random.m_188500_() * (float) (Math.PI * 2);
            double speed = Mth.m_14139_(random.m_188500_(), FRAGMENT_SPEED_MIN, FRAGMENT_SPEED_MAX)
                    * speedScale;
            double up = Mth.m_14139_(random.m_188500_(), FRAGMENT_UP_MIN, FRAGMENT_UP_MAX);
            level.m_8767_(option,
                    pos.f_82479_ + (random.m_188500_() - 0.5) * width,
                    pos.f_82480_ + height * Mth.m_14139_(random.m_188500_(), 0.3, 0.85),
                    pos.f_82481_ + (random.m_188500_() - 0.5) * width,
                    0, Math.cos(angle) * speed, up, Math.sin(angle) * speed, 1.0);
        }

        // splashing droplets — the spread grows with size
        int juice = (int) Math.round(Math.min(JUICE_MAX, JUICE_BASE + JUICE_PER_SIZE * size)
                * Mth.m_14008_(sporeMultiplier, 0.0, 1.0));
        // Defaults give 19 droplets within a spread of ≈ 1.39 blocks.
        double spread = JUICE_SPREAD_BASE + JUICE_SPREAD_PER_SIZE * size;
        for (int i = 0; i < juice; i++) {
            double angle = random.m_188500_() * (float) (Math.PI * 2);
            // The square root spreads droplets evenly over the disc area instead of bunching them
            // at the centre.
            double reach = spread * Math.sqrt(random.m_188500_());
            double y = pos.f_82480_ + height * Mth.m_14139_(random.m_188500_(), 0.25, 0.9);
            level.m_8767_(ParticleTypes.f_123780_,
                    pos.f_82479_ + Math.cos(angle) * reach, y, pos.f_82481_ + Math.sin(angle) * reach,
                    1, 0, 0, 0, 0);
        }

        if (playSound) {
            // The defaults give a pitch of ≈ 0.687; sizes of about 2.13 or more hit the 0.5 floor.
            float pitch = Mth.m_14036_(PITCH_BASE - PITCH_PER_SIZE * (float) size, 0.5f, 0.85f);
            // Volume is not clamped and keeps growing with size; the defaults give ≈ 1.11.
            level.m_6263_(null, ribcage.f_82479_, ribcage.f_82480_, ribcage.f_82481_,
                    ModSounds.G1_SAC_BURST.get(), SoundSource.HOSTILE,
                    VOLUME_BASE + VOLUME_PER_SIZE * (float) size, pitch);
        }
        return airPercent;
    }
}
