// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * A client particle: position, motion, age and colour, moved each tick. Each Mojang-named method
 * calls its m_-named twin, which holds the body.
 */
public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected final ClientLevel level;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean removed;
    protected final RandomSource f_107223_ = RandomSource.create();
    protected final RandomSource random = f_107223_;
    // Read and written under the names below by particles written against the newer names; the
    // particle's own code uses the m_-era fields.
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float alpha = 1.0F;
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;

    /**
     * The box stays at its 0.6 by 1.8 default, unlike the real particle, whose constructor sets it
     * to 0.2 by 0.2.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.level = level;
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * The speed is stored as given, while the real constructor adds random spread and rescales it.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }
    public void setPos(double x, double y, double z) { m_107264_(x, y, z); }

    /** Ages the particle (removing it at the end of its life), falls by gravity and moves with friction. */
    public void m_5989_() {
        this.f_107209_ = f_107212_;
        this.f_107210_ = f_107213_;
        this.f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04 * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        this.f_107215_ *= f_172258_;
        this.f_107216_ *= f_172258_;
        this.f_107217_ *= f_172258_;
        if (f_107218_) {
            this.f_107215_ *= 0.7;
            this.f_107217_ *= 0.7;
        }
    }
    public void tick() { m_5989_(); }

    /**
     * Moves by the whole delta with no block collision, unlike the real particle, which clips
     * against blocks when physics is on; here ground is just a non-air block under a downward
     * step.
     */
    public void m_6257_(double dx, double dy, double dz) {
        m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz);
        this.f_107218_ = dy < 0 && f_107219_ && f_107208_ != null
                && !f_107208_.getBlockState(BlockPos.containing(f_107212_, f_107213_ - 0.01, f_107214_)).isAir();
    }
    public void move(double dx, double dy, double dz) { m_6257_(dx, dy, dz); }

    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);
    public void render(VertexConsumer buffer, Camera camera, float partialTick) { m_5744_(buffer, camera, partialTick); }

    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107430_; }
    public ParticleRenderType getRenderType() { return m_7556_(); }

    public void m_107253_(float red, float green, float blue) {
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
    }
    public void setColor(float red, float green, float blue) { m_107253_(red, green, blue); }

    protected void m_107250_(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }
    protected void setSize(float width, float height) { m_107250_(width, height); }

    public void m_107274_() { this.removed = true; }
    public void remove() { m_107274_(); }

    public boolean m_107276_() { return !removed; }
    public boolean isAlive() { return m_107276_(); }

    /**
     * Only a null level gives 0 here; the real one gives 0 for an unloaded chunk.
     */
    protected int m_6355_(float partialTick) {
        BlockPos pos = BlockPos.containing(f_107212_, f_107213_, f_107214_);
        return f_107208_ != null ? LevelRenderer.m_109541_(f_107208_, pos) : 0;
    }
    protected int getLightColor(float partialTick) { return m_6355_(partialTick); }
}
