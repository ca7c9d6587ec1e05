package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.atmosphere.WaterCurrent;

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
 * A fallen leaf floating on a water surface (spawned by atmosphere/FloatingLeaves). It stays on
 * the surface height it was given, rides the water current, turns slowly and fades in and out.
 */
@OnlyIn(Dist.CLIENT)
public final class FloatingLeafParticle extends TextureSheetParticle {

    /** Height of the water surface the leaf lies on. */
    private final double plane;
    // 一 tick に回る角度(ラジアン)。
    private final float spin;
    private final double bobPhase;

    /**
     * variant picks the sprite (1 the second leaf, 0 the first); plane is the surface height.
     */
    FloatingLeafParticle(ClientLevel level, double x, double y, double z,
                         double variant, double plane, SpriteSet sprites) {
        super(level, x, y, z);
        this.plane = plane;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_107225_ = Mth.m_216287_(this.f_107223_, 400, 800);
        this.f_107663_ = 0.09F + this.f_107223_.m_188501_() * 0.03F;
        this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2);
        this.f_107204_ = this.f_107231_;
        // Turns at most 0.01 rad per tick either way.
        this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.02F;
        this.bobPhase = this.f_107223_.m_188500_() * Math.PI * 2;
        // 最初は透明で、だんだん現れる。
        this.f_107230_ = 0.0F;
        this.m_108337_(sprites.m_5819_(variant > 0.5 ? 1 : 0, 1));
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // The water is looked up half a block below the surface, in the water block itself.
        if (this.f_107224_++ >= this.f_107225_
                || UnderwaterLifeParticles.outOfWater(this, this.f_107208_,
                        this.f_107212_, this.plane - 0.5, this.f_107214_, this.f_107224_)) {
            this.m_107274_();
            return;
        }
        // 水流に乗って水面を流れ、わずかに上下する。
        double bob = Math.sin(this.f_107224_ * 0.1 + this.bobPhase) * 0.004;
        this.m_107264_(this.f_107212_ + WaterCurrent.x(),
                this.plane + 0.01 + bob,
                this.f_107214_ + WaterCurrent.z());
        this.f_107231_ += this.spin;
        // Fades in over the first 20 ticks and out over the last 40.
        float fadeIn = Math.min(1.0F, this.f_107224_ / 20.0F);
        float fadeOut = Math.min(1.0F, (this.f_107225_ - this.f_107224_) / 40.0F);
        this.f_107230_ = fadeIn * fadeOut;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double variant, double plane, double unused) {
            // The first two speed arguments carry the variant and the surface height.
            return new FloatingLeafParticle(level, x, y, z, variant, plane, this.sprites);
        }
    }
}
