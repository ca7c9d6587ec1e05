/*
 * Provides a small underwater mote whose colour and size depend on the biome at its spawn point.
 * In any of six overgrown biomes it rolls one of three tones and shrinks; elsewhere it takes a
 * single pale tone. Each tick after the base update it is moved again by WaterCurrent. The
 * provider returns no particle while WaterMotes is active.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.atmosphere.WaterCurrent;
import com.veltera.overgrownvegetation.client.atmosphere.WaterMotes;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnderwaterMoteParticle extends TextureSheetParticle {

    // 粒の色（RGB）。
    private static final float[] MOTE = {0.561F, 0.690F, 0.251F};
    private static final float[] PEAT = {0.420F, 0.320F, 0.200F};
    private static final float[] ALGAE = {0.800F, 0.860F, 0.740F};
    private static final float[] CLEAR = {0.780F, 0.840F, 0.900F};
    /** 泥炭色になる割合。 */
    private static final float PEAT_SHARE = 0.30F;
    /** 藻の色になる割合。 */
    private static final float ALGAE_SHARE = 0.15F;
    /** 茂った水域での大きさの倍率。 */
    private static final float MOTE_SIZE = 0.75F;

    UnderwaterMoteParticle(ClientLevel level, SpriteSet sprites, double x, double y, double z) {
        // Spawns an eighth of a block below the requested y.
        super(level, x, y - 0.125, z);
        m_107250_(0.01f, 0.01f);
        m_108335_(sprites);
        // Scales the base size by a factor from 0.2 to 0.8.
        f_107663_ *= f_107223_.m_188501_() * 0.6F + 0.2F;
        // Lifetime is 16 divided by a value in [0.2, 1.0), so it lands between 16 and 80 ticks; it
        // is drawn from Math.random, not the particle's own random.
        f_107225_ = (int) (16.0 / (Math.random() * 0.8 + 0.2));
        f_107219_ = false;
        f_172258_ = 1.0F;
        f_107226_ = 0.0F;
        // 茂った水域のバイオームでは三つの色から選び、少し小さくする。
        if (overgrownWater(level.m_204166_(BlockPos.m_274561_(x, y, z)))) {
            // Roll 0.1 gives PEAT, 0.35 gives ALGAE (below 0.45), 0.6 gives MOTE, so the split is
            // 30%, 15% and 55%.
            float roll = this.f_107223_.m_188501_();
            float[] tone = roll < PEAT_SHARE ? PEAT : roll < PEAT_SHARE + ALGAE_SHARE ? ALGAE : MOTE;
            m_107253_(tone[0], tone[1], tone[2]);
            f_107663_ *= MOTE_SIZE;
        } else {
            // それ以外は澄んだ色で、大きさはそのまま。
            m_107253_(CLEAR[0], CLEAR[1], CLEAR[2]);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // 生きている間は水流に乗せる。
        if (!m_107276_()) return;
        // This move comes on top of the base update, so the current carries the mote each tick
        // whatever its own motion.
        m_6257_(WaterCurrent.x(), 0, WaterCurrent.z());
    }

    /** 茂った水域の色と大きさを使うバイオームか。 */
    public static boolean overgrownWater(Holder<Biome> biome) {
        // Matches only these six exact biome keys; any other biome falls through to CLEAR.
        return biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWTH_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWN_RIVER)
                || biome.m_203565_(ModBiomes.OVERGROWTH_RIVER)
                || biome.m_203565_(ModBiomes.OVERGROWN)
                || biome.m_203565_(ModBiomes.OVERGROWTH);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // WaterMotes が動いている間は出さない。
            if (WaterMotes.active()) return null;
            return new UnderwaterMoteParticle(level, this.sprites, x, y, z);
        }
    }
}
