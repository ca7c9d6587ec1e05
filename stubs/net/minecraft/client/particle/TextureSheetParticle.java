// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.TextureSheetParticle (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A camera-facing square textured with one sprite. */
public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite f_108321_;
    protected float f_107663_;
    /** Read and written under this name by particles written against the newer names. */
    protected float quadSize;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (f_107223_.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.f_107663_ = 0.1F * (f_107223_.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected void m_108337_(TextureAtlasSprite sprite) { this.f_108321_ = sprite; }
    protected void setSprite(TextureAtlasSprite sprite) { m_108337_(sprite); }

    public void m_108335_(SpriteSet sprites) { m_108337_(sprites.m_213979_(f_107223_)); }
    public void pickSprite(SpriteSet sprites) { m_108335_(sprites); }

    public float m_5902_(float partialTick) { return f_107663_; }

    protected float m_5970_() { return f_108321_.m_118409_(); }
    protected float m_5952_() { return f_108321_.m_118410_(); }
    protected float m_5950_() { return f_108321_.m_118411_(); }
    protected float m_5951_() { return f_108321_.m_118412_(); }

    public Particle m_6569_(float scale) {
        this.f_107663_ *= scale;
        return this;
    }
    public Particle scale(float scale) { return m_6569_(scale); }

    /** Draws the square facing the camera; drawing does nothing here. */
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) { }
}
