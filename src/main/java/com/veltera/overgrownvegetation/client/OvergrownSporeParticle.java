/*
 * Defines a client-only translucent spore particle whose friction, gravity, size and rise fade
 * come from common config and whose alpha is recomputed every tick. The constructor reads the
 * config, picks a random lifetime and a sprite; tick runs the base movement, may remove a
 * short-lived particle inside a solid block, then multiplies a height fade by an age fade.
 * Provider creates normal or short-lived instances, fixed when the provider is built.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 绿色孢子粉末粒子。摩擦、重力、大小与上升褪色距离取自配置，不与方块碰撞。
 *
 * <p>透明度由两部分相乘：相对起点的最高上升距离（{@link #maxRise}）越接近
 * {@link #riseFade} 越透明；生命周期后段再线性褪到 0。
 * 短命模式下每 4 刻检测一次所在方块，进入实心渲染方块即立刻移除。
 */
@OnlyIn(Dist.CLIENT)
public class OvergrownSporeParticle extends TextureSheetParticle {

    /** 短命模式的生命周期范围（刻），普通粉末为 90~200。 */
    static final int SHORT_MIN_LIFETIME = 20;
    static final int SHORT_MAX_LIFETIME = 40;

    /** 短命模式在生命周期达到该比例后开始褪色（普通粉末为 0.8）。 */
    private static final float SHORT_FADE_START = 0.6F;

    /**
     * Masking age with 0x3 gives 0 on ages 0, 4, 8 and so on, spacing out the block lookup.
     */
    private static final int SHORT_SOLID_CHECK_MASK = 0x3;

    private final double startY;
    private final float riseFade;
    private final boolean shortLived;
    /**
     * Starts at 0 and only grows, so a particle that never rises above startY keeps full height
     * alpha.
     */
    private float maxRise;

    protected OvergrownSporeParticle(ClientLevel level, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, false);
    }

    protected OvergrownSporeParticle(ClientLevel level, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, boolean shortLived) {
        super(level, x, y, z);
        this.shortLived = shortLived;
        this.friction = OvergrownVegetationConfig.COMMON.quakeSporeFriction.get().floatValue();
        // Configured gravity is divided by 0.04, so a setting of 0.04 becomes 1.0 and 0.02 becomes
        // 0.5.
        this.gravity = (float) (OvergrownVegetationConfig.COMMON.quakeSporeGravity.get() / 0.04D);
        // With physics off only short-lived particles are culled in blocks, by the check in tick.
        this.hasPhysics = false;

        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.startY = y;
        this.riseFade = OvergrownVegetationConfig.COMMON.quakeSporeRiseFade.get().floatValue();

        // Both bounds are inclusive: 20 to 40 for short-lived, 90 to 200 otherwise.
        this.lifetime = shortLived
                ? Mth.randomBetweenInclusive(this.random, SHORT_MIN_LIFETIME, SHORT_MAX_LIFETIME)
                : Mth.randomBetweenInclusive(this.random, 90, 200);
        // The configured size is scaled by a random factor from 0.6 up to just under 1.4.
        this.quadSize = OvergrownVegetationConfig.COMMON.quakeSporeSize.get().floatValue()
                * (0.6F + this.random.nextFloat() * 0.8F);

        setColor(0.34F, 0.72F, 0.27F);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();

        // Skipped once removed, so a particle that super.tick() has already expired needs no block
        // lookup.
        if (this.shortLived && !this.removed && (this.age & SHORT_SOLID_CHECK_MASK) == 0) {
            BlockPos at = BlockPos.containing(this.x, this.y, this.z);
            if (this.level.getBlockState(at).isSolidRender(this.level, at)) {
                this.remove();
                return;
            }
        }

        // maxRise 只增不减：上升越高越透明，回落后不会重新变亮。
        this.maxRise = Math.max(this.maxRise, (float) (this.y - this.startY));
        // A riseFade of 0 or less disables the height fade rather than dividing by it; riseFade 2
        // with maxRise 0.5 gives 0.75.
        float riseAlpha = this.riseFade <= 0.0F
                ? 1.0F
                : Mth.clamp(1.0F - this.maxRise / this.riseFade, 0.0F, 1.0F);

        // Lifetime 100 starts fading at age 80 and reaches 0.5 at age 90; a short-lived lifetime
        // of 30 starts at 18.
        float fadeStart = this.lifetime * (this.shortLived ? SHORT_FADE_START : 0.8F);
        float ageFade = this.age > fadeStart
                ? Math.max(0.0F, 1.0F - (this.age - fadeStart) / (this.lifetime - fadeStart))
                : 1.0F;
        // The factors multiply, so either one reaching 0 hides the particle.
        this.alpha = riseAlpha * ageFade;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Each provider holds one shortLived flag: the public constructor yields normal particles,
     * shortLived() the culled short variant.
     */
    @OnlyIn(Dist.CLIENT)
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean shortLived;

        public Provider(SpriteSet sprites) {
            this(sprites, false);
        }

        private Provider(SpriteSet sprites, boolean shortLived) {
            this.sprites = sprites;
            this.shortLived = shortLived;
        }

        public static Provider shortLived(SpriteSet sprites) {
            return new Provider(sprites, true);
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new OvergrownSporeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.shortLived);
        }
    }
}
