/*
 * Client-side particle whose constructor draws a random lifetime, base size, tint, angle and
 * sprite, and whose per-tick update slows its velocity, lifts it slightly, grows it and works out
 * a fade-in/fade-out alpha from its age. The nested Provider builds one particle per spawn
 * request, passing the velocity and its shared SpriteSet straight through.
 */
package com.veltera.overgrownvegetation.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One puff of the spore cloud: a soft, greenish-pale mote that drifts with slowing velocity and a slight
 * rise, swells as it ages, and fades out over the later part of its life.
 */
@OnlyIn(Dist.CLIENT)
public class SporeCloudParticle extends TextureSheetParticle {
    static final int MIN_LIFETIME = 50;
    static final int MAX_LIFETIME = 70;

    private static final float MIN_SIZE = 0.45F;
    private static final float MAX_SIZE = 0.75F;
    private static final float GROW = 0.9F;
    private static final float MAX_ALPHA = 0.38F;
    private static final int FADE_IN = 8;
    private static final float FADE_FROM = 0.4F;
    private static final double DRAG = 0.88;
    private static final double RISE = 0.0025;

    /**
     * Drawn once in the constructor; tick scales f_107663_ up from this value, so it must stay
     * fixed while the live size changes.
     */
    private final float baseSize;

    protected SporeCloudParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = Mth.m_216287_(this.f_107223_, MIN_LIFETIME, MAX_LIFETIME);
        this.baseSize = Mth.m_14179_(this.f_107223_.m_188501_(), MIN_SIZE, MAX_SIZE);
        this.f_107663_ = this.baseSize;

        // tint lies in 0.9..1.05 and scales all three channels together, so only brightness
        // varies: tint 1.0 gives (0.62, 0.70, 0.42), and tint 1.05 gives about (0.651, 0.735,
        // 0.441).
        float tint = 0.9F + this.f_107223_.m_188501_() * 0.15F;
        this.m_107253_(tint * 0.62F, tint * 0.70F, tint * 0.42F);
        // Starts at 0, the same field tick later fills with the faded alpha, which matches the
        // zero fade-in at age 0.
        this.f_107230_ = 0.0F;
        this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
        this.f_107204_ = this.f_107231_;
        this.m_108337_(sprites.m_5819_(this.f_107223_.m_188503_(6), 11));
    }

    @Override
    public void m_5989_() {
        // The three copies and the angle copy happen before the age check, so old and new values
        // agree on the tick the particle is removed.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // The counter is compared before it is incremented, so removal comes on the tick after it
        // has reached the drawn limit f_107225_.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Velocity loses 12% per tick: an initial 0.1 falls to about 0.0088 after 19 ticks, since
        // 0.88^19 is about 0.088.
        this.f_107215_ *= DRAG;
        this.f_107216_ *= DRAG;
        this.f_107217_ *= DRAG;
        // RISE is added only to the move and never stored, so the upward drift stays a constant
        // 0.0025 per tick instead of decaying with the drag.
        this.m_6257_(this.f_107215_, this.f_107216_ + RISE, this.f_107217_);

        float p = (float) this.f_107224_ / this.f_107225_;
        // Ease-out growth: p = 0.5 gives grow 0.75 and a size of baseSize × 1.675, and at p = 1
        // the size reaches baseSize × 1.9.
        float grow = 1.0F - (1.0F - p) * (1.0F - p);
        this.f_107663_ = this.baseSize * (1.0F + GROW * grow);
        this.f_107231_ += 0.004F;

        // Fade in over the first ticks, hold, then fade out from 40% of life onward.
        float fadeIn = Math.min(1.0F, this.f_107224_ / (float) FADE_IN);
        // Worked alpha: at age 4 fadeIn is 0.5; at p = 0.7 fadeIn is 1 and fadeOut is 1 − 0.3/0.6
        // = 0.5, squared to 0.25, so alpha = 0.38 × 0.25 = 0.095.
        float fadeOut = p < FADE_FROM ? 1.0F : Math.max(0.0F, 1.0F - (p - FADE_FROM) / (1.0F - FADE_FROM));
        this.f_107230_ = MAX_ALPHA * fadeIn * fadeOut * fadeOut;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /** Client factory for spore cloud particles. */
    @OnlyIn(Dist.CLIENT)
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        /**
         * Each call builds a new particle that shares this provider's SpriteSet; the type argument
         * is not used.
         */
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double xd, double yd, double zd) {
            return new SporeCloudParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
