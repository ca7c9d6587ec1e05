/*
 * Defines two underwater particles with their providers; each ends when its age reaches its
 * lifetime or when outOfWater reports no water at its block. WaterFlea circles a centre passed in
 * the velocity slots, pushes that centre away from a nearby camera and along WaterCurrent, and
 * eases toward the orbit point. Sinking falls slowly with a sway, cycles sprite frames and fades
 * away after it lands. Both start fully transparent, fade in and fade out near the end of their
 * lifetime.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.atmosphere.WaterCurrent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UnderwaterLifeParticles {

    private UnderwaterLifeParticles() {
    }

    /**
     * Looks up the fluid only when age is a multiple of 10, so a particle can stay up to 9 ticks
     * outside water before the check catches it.
     */
    static boolean outOfWater(Particle particle, ClientLevel level, double x, double y, double z, int age) {
        return age % 10 == 0 && !level.m_6425_(BlockPos.m_274561_(x, y, z)).m_205070_(FluidTags.f_13131_);
    }

    public static final class WaterFlea extends TextureSheetParticle {

        /**
         * Camera distance, in blocks, inside which the orbit centre is pushed away.
         */
        static final double FLEE = 2.0;

        private final SpriteSet sprites;
        // 周りを回る中心。
        private double cx;
        private double cy;
        private double cz;
        /**
         * Orbit radius, 0.25 to 0.75.
         */
        private final double radius;
        /**
         * Phase step per tick in radians, 0.08 to 0.18, signed for the direction of circling.
         */
        private final double speed;
        /**
         * Current angle on the orbit, advanced by speed each tick.
         */
        private double phase;

        WaterFlea(ClientLevel level, double x, double y, double z,
                   double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The provider's velocity arguments are reused as the orbit centre, so the spawner
            // must pass a world position there, not a velocity.
            this.cx = xSpeed;
            this.cy = ySpeed;
            this.cz = zSpeed;
            this.f_107219_ = false;
            this.f_107226_ = 0.0F;
            this.f_107225_ = Mth.m_216287_(this.f_107223_, 400, 700);
            this.f_107663_ = 0.12F;
            this.radius = 0.25 + this.f_107223_.m_188500_() * 0.5;
            // 回る向きと速さはランダム。
            this.speed = (this.f_107223_.m_188499_() ? 1.0 : -1.0)
                    * (0.08 + this.f_107223_.m_188500_() * 0.10);
            this.phase = this.f_107223_.m_188500_() * Math.PI * 2;
            // Shifts the centre's height by up to 0.3 either way.
            this.cy += (this.f_107223_.m_188500_() - 0.5) * 0.6;
            // 最初は透明で、だんだん現れる。
            this.f_107230_ = 0.0F;
            this.m_108337_(sprites.m_5819_(0, 1));
        }

        @Override
        public void m_5989_() {
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;
            // Age is incremented in this test, so the fade and frame maths below see the new age.
            if (this.f_107224_++ >= this.f_107225_
                    || outOfWater(this, this.f_107208_, this.f_107212_, this.f_107213_, this.f_107214_, this.f_107224_)) {
                this.m_107274_();
                return;
            }
            // カメラが近いと中心ごと離れる。
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            double fx = this.f_107212_ - cam.f_82479_;
            double fy = this.f_107213_ - cam.f_82480_;
            double fz = this.f_107214_ - cam.f_82481_;
            double dist2 = fx * fx + fy * fy + fz * fz;
            if (dist2 < FLEE * FLEE) {
                // Clamping dist at 0.2 keeps the push finite when the camera is on the particle.
                // With the camera 1 block away along x, the centre moves 0.18 that tick; vertical
                // pushes are a third as strong.
                double dist = Math.max(0.2, Math.sqrt(dist2));
                this.cx += fx / dist * 0.18;
                this.cy += fy / dist * 0.06;
                this.cz += fz / dist * 0.18;
            }
            // The current moves the centre rather than the particle, so the whole orbit drifts at
            // 0.3 of the current's strength.
            this.cx += WaterCurrent.x() * 0.3;
            this.cz += WaterCurrent.z() * 0.3;
            this.phase += this.speed;
            // 上下の跳ね。
            double drift = Math.abs(Math.sin(this.f_107224_ * 0.35 + this.radius * 10.0)) * 0.12;
            double tx = this.cx + Math.cos(this.phase) * this.radius;
            double ty = this.cy + drift;
            double tz = this.cz + Math.sin(this.phase) * this.radius;
            // Moves 35% of the way to the target each tick, so a sudden shift of the centre is
            // smoothed over several ticks.
            this.m_107264_(Mth.m_14139_(0.35, this.f_107212_, tx),
                    Mth.m_14139_(0.35, this.f_107213_, ty),
                    Mth.m_14139_(0.35, this.f_107214_, tz));
            // 2 コマを 3 tick ごとに切り替える。
            this.m_108337_(this.sprites.m_5819_((this.f_107224_ / 3) % 2, 1));
            // Alpha rises over the first 20 ticks and falls over the last 20. With a lifetime of
            // 500, age 10 gives 0.5 and age 250 gives 1.0.
            float fadeIn = Math.min(1.0F, this.f_107224_ / 20.0F);
            float fadeOut = Math.min(1.0F, (this.f_107225_ - this.f_107224_) / 20.0F);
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
                                    double xSpeed, double ySpeed, double zSpeed) {
                return new WaterFlea(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
            }
        }
    }

    public static final class Sinking extends TextureSheetParticle {

        /**
         * Ping-pong column order, so the tumble runs back rather than jumping from the last frame
         * to the first.
         */
        private static final int[] TUMBLE = {0, 1, 2, 3, 2, 1};

        private final SpriteSet sprites;
        /**
         * Set when gen is above 1.5; fluff sinks slower, sways less, draws smaller and uses two
         * frames.
         */
        private final boolean fluff;
        // 一 tick に沈む速さ。
        private final double sink;
        private final double swayPhase;
        /**
         * Ticks per sprite frame: 20 to 39 for fluff, 5 to 10 otherwise.
         */
        private final int frameTicks;
        /**
         * Ticks since landing; drives the 40-tick fade.
         */
        private int settled;

        Sinking(ClientLevel level, double x, double y, double z, double gen, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.fluff = gen > 1.5;
            this.f_107219_ = true;
            this.f_107226_ = 0.0F;
            this.f_172258_ = 1.0F;
            this.f_107225_ = Mth.m_216287_(this.f_107223_, 300, 520);
            this.f_107663_ = fluff ? 0.07F : 0.10F;
            // Sink per tick: 0.002 to 0.004 for fluff, 0.006 to 0.012 otherwise.
            this.sink = fluff ? 0.002 + this.f_107223_.m_188500_() * 0.002 : 0.006 + this.f_107223_.m_188500_() * 0.006;
            this.swayPhase = this.f_107223_.m_188500_() * Math.PI * 2;
            this.frameTicks = fluff ? 20 + this.f_107223_.m_188503_(20) : 5 + this.f_107223_.m_188503_(6);
            // 色の濃さのばらつき。
            float shade = 0.85F + this.f_107223_.m_188501_() * 0.2F;
            if (fluff) {
                // 綿毛は淡い白。
                this.m_107253_(1.0F, 0.98F, 0.92F);
            } else if (gen < 0.5) {
                this.m_107253_(0.4F * shade, 0.55F * shade, 0.22F * shade);
            } else {
                this.m_107253_(0.52F * shade, 0.38F * shade, 0.22F * shade);
            }
            // 最初は透明で、だんだん現れる。
            this.f_107230_ = 0.0F;
            this.m_108337_(sprites.m_5819_(0, 1));
        }

        @Override
        public void m_5989_() {
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;
            if (this.f_107224_++ >= this.f_107225_
                    || outOfWater(this, this.f_107208_, this.f_107212_, this.f_107213_, this.f_107214_, this.f_107224_)) {
                this.m_107274_();
                return;
            }
            float fadeIn = Math.min(1.0F, this.f_107224_ / 15.0F);
            // Once landed, movement, frame changes and the lifetime fade are skipped and alpha
            // falls linearly. With full fade-in it is 0.5 after 20 ticks, and the particle is
            // removed at 40.
            if (this.f_107218_) {
                // 着底したら 40 tick かけて薄れて消える。
                this.settled++;
                this.f_107230_ = fadeIn * Math.max(0.0F, 1.0F - this.settled / 40.0F);
                if (this.settled >= 40) {
                    this.m_107274_();
                }
                return;
            }
            // 沈みながら水流に乗って揺れる。
            double bob = Math.sin(this.f_107224_ * 0.08 + this.swayPhase);
            double drift = fluff ? 0.004 : 0.012;
            // The step for this tick is the current plus a sin and cos sway, with amplitude 0.012
            // and 0.008 (0.004 and 0.003 for fluff); the vertical step is the fixed sink.
            this.m_6257_(WaterCurrent.x() + bob * drift,
                    -this.sink,
                    WaterCurrent.z() + Math.cos(this.f_107224_ * 0.07 + this.swayPhase) * (fluff ? 0.003 : 0.008));
            // Frames advance once every frameTicks ticks. With frameTicks 5 at age 17, a non-fluff
            // particle gets index 3 and TUMBLE value 3.
            int frames = fluff ? 2 : TUMBLE.length;
            int frameIndex = (this.f_107224_ / this.frameTicks) % frames;
            int column = fluff ? frameIndex : TUMBLE[frameIndex];
            this.m_108337_(this.sprites.m_5819_(column, fluff ? 1 : 3));
            // Fade-out spans the last 30 ticks of lifetime.
            float fadeOut = Math.min(1.0F, (this.f_107225_ - this.f_107224_) / 30.0F);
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
                                    double gen, double genCount, double posSeed) {
                // The first velocity slot carries gen, which picks fluff and the colour.
                return new Sinking(level, x, y, z, gen, this.sprites);
            }
        }
    }
}
