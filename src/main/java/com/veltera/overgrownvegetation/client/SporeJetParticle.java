/*
 * Simulates one spore mote. For its first JET_TICKS ticks it flies on its spawn velocity under
 * drag and a small gravity. After that it is also steered each tick toward the wind sampled at its
 * position, plus a wobble that depends on position, time and a per-particle phase. The velocity
 * lives in its own array and is passed to m_6257_ once per tick. The nested Provider builds each
 * mote from one shared sprite set.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.atmosphere.Atmosphere;
import com.veltera.overgrownvegetation.client.atmosphere.Wind;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SporeJetParticle extends TextureSheetParticle {
    // Small motes that are shot out by a jet and then drift in the global wind.
    private static final float MIN_SIZE = 0.03F;
    private static final float MAX_SIZE = 0.065F;
    static final int MIN_LIFETIME = 40;
    static final int MAX_LIFETIME = 80;
    private static final double DRAG = 0.86;
    private static final double GRAVITY = 0.0035;
    private static final int JET_TICKS = 8;
    // How strongly the velocity follows the wind target, and the slow sink rate.
    private static final double FOLLOW = 0.09;
    private static final double SETTLE = -0.0012;
    /**
     * Shared scratch buffer that Wind.current().velocity fills with two components; every
     * particle's drift call reuses it instead of allocating, so its contents only mean something
     * right after that call.
     */
    private static final double[] WIND = new double[2];

    /**
     * Motion in x, y, z; seeded from the spawn velocity, then rescaled and steered every tick
     * before m_6257_ receives it.
     */
    private final double[] velocity = new double[3];
    // Per-particle phase offset for the drift wobble.
    private final float phase;

    protected SporeJetParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z);
        this.m_107250_(0.01F, 0.01F);
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.velocity[0] = vx;
        this.velocity[1] = vy;
        this.velocity[2] = vz;
        // Tick compares the counter f_107224_ against this value, drawn from the
        // MIN_LIFETIME..MAX_LIFETIME range.
        this.f_107225_ = Mth.m_216287_(this.f_107223_, MIN_LIFETIME, MAX_LIFETIME);
        this.f_107663_ = Mth.m_14179_(this.f_107223_.m_188501_(), MIN_SIZE, MAX_SIZE);
        // One shared factor between 0.9 and 1.1 scales all three values below, so motes differ in
        // brightness but keep the same ratio between them.
        float tint = 0.9F + this.f_107223_.m_188501_() * 0.2F;
        this.m_107253_(0.34F * tint, 0.72F * tint, 0.27F * tint);
        // Random in [0, 2π), so neighbouring motes wobble out of step with each other.
        this.phase = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Post-increment: the counter is tested before it grows, so with f_107225_ = 40 the mote
        // moves on 40 calls and is removed on the 41st.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Drag of 0.86 per tick leaves about 0.30 of the launch speed after 8 ticks (0.86^8 ≈
        // 0.299); gravity bends only the y component.
        this.velocity[0] *= DRAG;
        this.velocity[1] = this.velocity[1] * DRAG - GRAVITY;
        this.velocity[2] *= DRAG;
        // Drag and gravity still apply after this point; the wind steering is added on top of
        // them.
        if (this.f_107224_ > JET_TICKS) {
            drift(this.f_107212_, this.f_107214_, this.velocity, Atmosphere.time(0F), this.phase, this.f_107223_);
        }
        this.m_6257_(this.velocity[0], this.velocity[1], this.velocity[2]);
        // Fades out over the second half of its life.
        float half = this.f_107225_ * 0.5F;
        // Example: with f_107225_ = 60, half is 30; at count 45 the value is 1 − 15/30 = 0.5, and
        // Math.max keeps it from going below 0.
        this.f_107230_ = this.f_107224_ > half
                ? Math.max(0.0F, 1.0F - (this.f_107224_ - half) / (this.f_107225_ - half))
                : 1.0F;
    }

    // Steers the velocity toward the local wind plus a position- and time-based wobble.
    private static void drift(double x, double z, double[] vel, double time, double phaseOffset, RandomSource random) {
        // The wind is sampled at the mote's horizontal position; its second component steers
        // vel[2], not vel[1].
        Wind.current().velocity(x, z, time, WIND);
        double wx = WIND[0];
        double wy = WIND[1];
        double baseMag = Math.sqrt(wx * wx + wy * wy);
        double magnitude = Math.min(baseMag, 1.2);
        // Speed grows with the cube of the capped magnitude: magnitude 1 gives 0.004 + 0.05 + 0.11
        // = 0.164, the 1.2 cap limits it to about 0.254, and calm air still gives 0.004.
        double speed = 0.004 + 0.05 * magnitude + 0.11 * magnitude * magnitude * magnitude;
        // Below 1e-6 the wind direction is undefined, so the directional pull is zero instead of
        // dividing by a near-zero magnitude.
        double dx = baseMag > 1e-6 ? wx / baseMag * speed : 0.0;
        double dy = baseMag > 1e-6 ? wy / baseMag * speed : 0.0;
        double swayX = 0.003 + 0.03 * magnitude;
        double swayY = 0.012 * magnitude;
        double wobbleX = swayX * Math.sin(0.23 * z + 0.043 * time + 1.3) * Math.cos(0.19 * x - 0.031 * time)
                + swayY * Math.sin(0.9 * z + 0.21 * time + phaseOffset);
        double wobbleZ = 0.6 * swayX * Math.sin(0.29 * x + 0.17 * z - 0.037 * time + 2.1)
                + 0.7 * swayY * Math.sin(0.95 * x + 1.2 * z - 0.19 * time + phaseOffset * 1.3);
        double wobbleY = swayX * Math.sin(0.31 * x - 0.039 * time + 0.7) * Math.cos(0.23 * z + 0.033 * time)
                + swayY * Math.sin(1.05 * x - 0.23 * time + phaseOffset * 0.7);
        // Random jitter grows with wind strength.
        double turbulence = 0.0009 * (1.0 + 2.0 * magnitude);
        // Each axis closes FOLLOW (9%) of the gap to its target per tick, so motes ease into the
        // wind rather than snapping; the vertical target is SETTLE plus wobbleZ, with jitter
        // scaled by 0.6.
        vel[0] += (dx + wobbleX - vel[0]) * FOLLOW + (random.m_188500_() - 0.5) * turbulence;
        vel[1] += (SETTLE + wobbleZ - vel[1]) * FOLLOW + (random.m_188500_() - 0.5) * turbulence * 0.6;
        vel[2] += (dy + wobbleY - vel[2]) * FOLLOW + (random.m_188500_() - 0.5) * turbulence;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        /**
         * One sprite set shared by every particle this provider creates.
         */
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new SporeJetParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
