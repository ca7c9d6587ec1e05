/*
 * Client-side mud cloud particle whose motion, size and alpha are all set by hand in each tick
 * update. The starting velocity shrinks by DRAG every tick, while WaterCurrent's flow and a small
 * RISE are added to each step. The size grows along an ease-out curve, and alpha fades in over
 * FADE_IN ticks and fades out after FADE_FROM of the lifetime. Provider builds one particle per
 * spawn, using its shared sprite set.
 */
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
 * 泥の雲。水流に流されながら膨らみ、ゆっくり上って薄れて消える。
 */
@OnlyIn(Dist.CLIENT)
public class MudCloudParticle extends TextureSheetParticle {

    // 寿命はtickで。60-110 = 3-5.5秒
    static final int MIN_LIFETIME = 60;
    static final int MAX_LIFETIME = 110;
    private static final float MIN_SIZE = 0.25f;
    private static final float MAX_SIZE = 0.45f;
    private static final float GROW = 1.2f; // 寿命の終わりまでに基本サイズへ足される割合
    private static final float MAX_ALPHA = 0.45f; // 最大の不透明度
    private static final int FADE_IN = 6; // ticks: じわっと現れるようにする
    private static final float FADE_FROM = 0.35f; // 寿命のこの割合まで濃く保ってから薄れる
    /**
     * Example: after 10 ticks the starting velocity is 0.85^10 ≈ 0.20 of its initial value.
     */
    private static final double DRAG = 0.85; // 初速を毎tickこの割合に落として止まる
    /**
     * RISE is added to each tick's vertical step but never stored in the velocity, so it does not
     * build up. Over a 110-tick life it adds at most 0.165 blocks.
     */
    private static final double RISE = 0.0015; // 毎tick足す上昇速度

    /**
     * Growth is always computed from this birth size, never from the current size, so it does not
     * compound.
     */
    private final float baseSize;

    protected MudCloudParticle(ClientLevel level, double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites)
    {
        super(level, x, y, z);
        // 物理・重力なし: 動きは自前で付ける
        this.f_107219_ = false;
        this.f_107226_ = 0.0f;
        this.f_172258_ = 1.0F;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107225_ = Mth.m_216287_(this.f_107223_, MIN_LIFETIME, MAX_LIFETIME);
        this.baseSize = Mth.m_14179_(this.f_107223_.m_188501_(), MIN_SIZE, MAX_SIZE);
        this.f_107663_ = this.baseSize;
        // 明るさを少しばらつかせた泥色
        float shade = 0.85f + this.f_107223_.m_188501_() * 0.20f;
        // With shade 1.0 the colour is exactly 0.42, 0.34, 0.24; other shades scale all three
        // channels together.
        this.m_107253_(0.42f * shade, 0.34f * shade, 0.24f * shade);
        // Alpha starts at zero, so the particle shows nothing until the tick update raises it.
        this.f_107230_ = 0.0f;
        // 初期の回転角はランダム
        this.f_107231_ = this.f_107223_.m_188501_() * Mth.TWO_PI;
        // The previous angle is set equal to the starting one, so the first frame does not blend
        // from an unrelated value.
        this.f_107204_ = this.f_107231_;
        this.m_108337_(sprites.m_5819_(this.f_107223_.m_188503_(6), 11));
    }

    @Override
    public void m_5989_()
    {
        // These copies hold the values from before this tick, taken ahead of the lifetime check
        // and the move.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;

        // The post-increment compares the age before adding one. With lifetime 60, the particle
        // runs 60 updates and is removed on the 61st.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // ドリフトを初速から漸減させて留まる
        this.f_107215_ *= DRAG;
        this.f_107216_ *= DRAG;
        this.f_107217_ *= DRAG;
        // 水流に流しつつ少しずつ上昇させる
        this.m_6257_(this.f_107215_ + WaterCurrent.x(), this.f_107216_ + RISE, this.f_107217_ + WaterCurrent.z());

        // Age has already been incremented, so progress runs from 1/lifetime up to exactly 1.0 on
        // the last live tick.
        float progress = (float) this.f_107224_ / (float) this.f_107225_;
        // 初めは速く、後ほどゆっくり膨らむ (ease-out)
        float grow = 1.0f - (1.0f - progress) * (1.0f - progress);
        this.f_107663_ = this.baseSize * (1.0f + GROW * grow);
        this.f_107231_ += 0.003f;

        // Example: at age 3, alpha = 0.45 * 3/6 = 0.225; from age 6 on, the fade-in factor stays
        // at 1.
        float alpha = MAX_ALPHA * Math.min(1.0f, (float) this.f_107224_ / FADE_IN);
        // Example: with lifetime 100 at age 70, t = (0.7 - 0.35) / 0.65 ≈ 0.538, so alpha ≈ 0.45 *
        // 0.462 ≈ 0.208. Alpha reaches zero at progress 1.0.
        if (progress >= FADE_FROM) {
            float t = (progress - FADE_FROM) / (1.0f - FADE_FROM);
            alpha *= Math.max(0.0f, 1.0f - t);
        }
        this.f_107230_ = alpha;
    }

    public ParticleRenderType m_7556_()
    {
        // 半透明で描く
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Provider implements ParticleProvider<SimpleParticleType>
    {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites)
        {
            this.sprites = sprites;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                               double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed)
        {
            // Every particle shares this provider's sprite set, and the constructor picks a sprite
            // from it.
            return new MudCloudParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
