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
 * G.1 fluff: a small off-white tumbling clump that drifts with drag, slowly sinks, bobs, and
 * fades in and out over its life. Landing cuts its life short to the fade-out.
 */
@OnlyIn(Dist.CLIENT)
public class G1FluffParticle extends TextureSheetParticle {
	private static final int MIN_LIFETIME = 70;
	private static final int MAX_LIFETIME = 120;
	private static final float MIN_SIZE = 0.09f;
	private static final float MAX_SIZE = 0.16f;
	private static final double DRAG = 0.985;
	private static final double SINK = 0.0006;
	/** Fade-in/out ramp lengths (ticks). Fade-out begins `FADE_OUT` ticks before death. */
	private static final int FADE_IN = 6;
	private static final int FADE_OUT = 20;

	private final double bobPhase;
	private final float spin;

	protected G1FluffParticle(ClientLevel world, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
		super(world, x, y, z);
		this.f_107219_ = true;
		this.f_107226_ = 0f;
		this.f_172258_ = 1.0f;
		this.f_107215_ = xd;
		this.f_107216_ = yd;
		this.f_107217_ = zd;
		// Lifetime is drawn from 70 to 120 ticks.
		this.f_107225_ = Mth.m_216287_(this.f_107223_, MIN_LIFETIME, MAX_LIFETIME);
		this.f_107663_ = Mth.m_14179_(this.f_107223_.m_188501_(), MIN_SIZE, MAX_SIZE);
		// Off-white with a little warmth variance so clumps don't read as one flat sheet.
		float warmth = 0.88f + this.f_107223_.m_188501_() * 0.12f;
		this.m_107253_(warmth, warmth, 0.86f * warmth + this.f_107223_.m_188501_() * 0.06f);
		this.f_107230_ = 0f; // fades in from the start
		// Starting rotation is random over a full turn.
		this.f_107231_ = this.f_107223_.m_188501_() * Mth.TWO_PI;
		// Previous rotation matches the start so the first frame does not interpolate from zero.
		this.f_107204_ = this.f_107231_;
		// Spin is at most 0.04 radians per tick either way.
		this.spin = (this.f_107223_.m_188501_() - 0.5f) * 0.08f;
		this.bobPhase = this.f_107223_.m_188500_() * Math.PI * 2.0;
		this.m_108335_(sprites);
	}

	@Override
	public void m_5989_() {
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;
		this.f_107204_ = this.f_107231_;
		// Age is compared before it is incremented; the particle is removed once age reaches its
		// lifetime.
		if (this.f_107224_++ >= this.f_107225_) {
			this.m_107274_();
			return;
		}
		// After landing, horizontal motion stops and age jumps to at least lifetime minus 20, so
		// at most the 20-tick fade-out remains.
		if (this.f_107218_) {
			this.f_107215_ = 0;
			this.f_107217_ = 0;
			this.f_107224_ = Math.max(this.f_107224_, this.f_107225_ - FADE_OUT);
		} else {
			this.f_107231_ += this.spin;
			this.f_107215_ *= DRAG;
			this.f_107217_ *= DRAG;
			// Vertical speed decays 4% per tick while sinking 0.0006, settling near 0.015
			// downward, where 0.96v - 0.0006 equals v.
			this.f_107216_ = this.f_107216_ * 0.96 - SINK;
		}
		// Bob is added only to this tick's move, not to the stored velocity, so it never
		// accumulates.
		double bob = Math.sin(this.f_107224_ * 0.15 + this.bobPhase) * 0.004;
		this.m_6257_(this.f_107215_, this.f_107216_ + bob, this.f_107217_);
		// Ramp in quickly, hold, then fade out before death so despawn is never visible.
		int ageLeft = this.f_107225_ - this.f_107224_;
		// With a lifetime of 100: age 3 gives 0.5, age 50 is clamped to 1, age 90 (10 left) gives
		// 0.5.
		float fade = Math.min(this.f_107224_ / (float) FADE_IN, ageLeft / (float) FADE_OUT);
		// Opacity never exceeds 0.95.
		this.f_107230_ = Mth.m_14036_(fade, 0f, 1f) * 0.95f;
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@OnlyIn(Dist.CLIENT)
	public static class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z, double xd, double yd, double zd) {
			return new G1FluffParticle(world, x, y, z, xd, yd, zd, this.sprites);
		}
	}
}
