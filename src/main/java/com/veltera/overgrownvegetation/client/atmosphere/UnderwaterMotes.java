/*
 * Scatters drifting motes, bubble columns from the water floor and, in darkness, faint glowing
 * particles around an underwater camera. Motes and glow are rate-driven: a fractional per-tick
 * rate is added to a carry value and one particle is spawned per whole unit, so rates below one
 * still average out over time. Bubble columns are kept in a static list of Stream records that
 * each count down their own lifetime. tick gathers the camera, biome and particle setting, then
 * spawns motes and calls bubbles and glow; leaving water fog or disabling underwater visuals
 * resets carry and the stream list.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.UnderwaterMoteParticle;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/**
 * 水中でカメラのまわりに浮遊物を薄くまき、時々、水底から立ち上る気泡の列を出し、
 * 暗い所では漂う光を出す。
 *
 * 量は累積で決める（端数は次のtickへ持ち越す）。1tickに1個未満のレートでも
 * 平均の量が正確に出る。
 */
final class UnderwaterMotes {

    /** Overgrown系バイオームの水での粒/tick */
    static final float OVERGROWN = 4.0F;
    /** 濁った水 */
    static final float OVERGROWTH = 2.5F;
    /** 透き通った水 */
    static final float CLEAR = 0.6F;
    /** 出現範囲の半径（ブロック）。上下は60%に潰す */
    static final int RADIUS = 8;
    /** 水底近くに降ろす粒の割合 */
    static final float BOTTOM_SHARE = 0.6F;
    /**
     * Height of the band above the floor block within which floor-bound motes are placed.
     */
    static final double BOTTOM_BAND = 2.5;

    /**
     * Shared random source for motes, bubbles and glow.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** 累積。端数は次のtickへ持ち越す */
    private static float carry;

    static void tick(ClientLevel level) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91063_.m_109153_().m_167685_() != FogType.WATER
                || !VisualQuality.underwater()) {
            carry = 0;
            STREAMS.clear();
            return;
        }
        var particles = mc.f_91066_.m_231929_();
        // Minimal particles returns without clearing carry or streams, so both simply pause until
        // the setting changes.
        if (particles.m_231551_() == ParticleStatus.MINIMAL) return;
        var cam = mc.f_91063_.m_109153_().m_90583_();
        var biome = level.m_204166_(BlockPos.m_274446_(cam));
        // Overgrown biomes use 4 motes per tick, other murky water 2.5 and clear water 0.6; the
        // decreased setting halves these, so clear water then yields one mote about every 3.3
        // ticks.
        float rate = biome.m_203565_(ModBiomes.OVERGROWN) || biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWN_RIVER) ? OVERGROWN
                : !UnderwaterMoteParticle.overgrownWater(biome) ? CLEAR : OVERGROWTH;
        if (particles.m_231551_() == ParticleStatus.DECREASED) rate *= 0.5F;
        // WaterMotes が出ている間は浮遊物を出さず、持ち越しも捨てる
        carry = WaterMotes.active() ? 0F : carry + rate;

        var pos = new BlockPos.MutableBlockPos();
        // Each whole unit costs one attempt, even if the point turns out not to be water and
        // nothing spawns.
        while (carry >= 1F) {
            carry -= 1F;
            double x = cam.f_82479_ + (RANDOM.m_188500_() * 2 - 1) * RADIUS;
            double y = cam.f_82480_ + (RANDOM.m_188500_() * 2 - 1) * RADIUS * 0.6;
            double z = cam.f_82481_ + (RANDOM.m_188500_() * 2 - 1) * RADIUS;
            if (!level.m_6425_(pos.m_122169_(x, y, z)).m_205070_(FluidTags.f_13131_)) continue;
            // 6割は真下の水底から BOTTOM_BAND の帯に降ろす（16ブロック以内に底があるとき）
            if (RANDOM.m_188501_() < BOTTOM_SHARE) {
                // Walks down from the mote until it reaches a non-water block: at y 40.3 with the
                // first non-water block four levels down, y becomes 37 plus up to 2.5, just above
                // that block; with no floor within 16 blocks, y is left unchanged.
                for (int depth = 1; depth <= 16; depth++) {
                    if (!level.m_6425_(pos.m_122169_(x, y - depth, z)).m_205070_(FluidTags.f_13131_)) {
                        y = Math.floor(y) - depth + 1 + RANDOM.m_188500_() * BOTTOM_BAND;
                        break;
                    }
                }
            }
            level.m_7106_(ParticleTypes.f_123768_, x, y, z, 0, 0, 0);
        }

        // 水底から立ち上る気泡の列と、暗い所の漂う光
        float scale = particles.m_231551_() == ParticleStatus.DECREASED ? 0.5F : 1F;
        bubbles(level, cam,
                (UnderwaterMoteParticle.overgrownWater(biome) ? BUBBLE_MURKY : BUBBLE_CLEAR) * scale,
                pos);
        glow(level, cam, scale, pos);
    }

    /** 気泡の列。left は残りtick（配列で書き換える） */
    private record Stream(double x, double y, double z, int[] left) {}

    private static final List<Stream> STREAMS = new ArrayList<>();
    /** 気泡の列を1本始める確率/tick（濁った水・透き通った水） */
    static final float BUBBLE_MURKY = 0.12F;
    static final float BUBBLE_CLEAR = 0.03F;
    static final int BUBBLE_RADIUS = 10;
    static final int STREAM_TICKS = 30;
    static final int MAX_STREAMS = 6;

    private static void bubbles(ClientLevel level, Vec3 cam, float chance,
                                BlockPos.MutableBlockPos pos) {
        // The literal cap of 6 and the starting lifetime of 30 match MAX_STREAMS and STREAM_TICKS.
        if (STREAMS.size() < 6 && RANDOM.m_188501_() < chance) {
            int x = (int) Math.floor(cam.f_82479_ + (RANDOM.m_188500_() * 2 - 1) * BUBBLE_RADIUS);
            int z = (int) Math.floor(cam.f_82481_ + (RANDOM.m_188500_() * 2 - 1) * BUBBLE_RADIUS);
            int y = (int) Math.floor(cam.f_82480_);
            // カメラの高さが水中のときだけ、真下24ブロック以内の水底を探す
            if (level.m_6425_(pos.m_122178_(x, y, z)).m_205070_(FluidTags.f_13131_)) {
                // The stream base is y - depth, the bottom of the lowest water block and therefore
                // the top face of the floor beneath it; a column needs a floor within 24 blocks or
                // no stream is added.
                for (int depth = 0; depth < 24; depth++) {
                    if (!level.m_6425_(pos.m_122178_(x, y - depth - 1, z)).m_205070_(FluidTags.f_13131_)) {
                        STREAMS.add(new Stream(x + 0.2 + RANDOM.m_188500_() * 0.6, y - depth,
                                z + 0.2 + RANDOM.m_188500_() * 0.6, new int[]{30}));
                        break;
                    }
                }
            }
        }

        // Iterating backwards lets remove(i) drop an entry without skipping the next one.
        for (int i = STREAMS.size() - 1; i >= 0; i--) {
            var stream = STREAMS.get(i);
            // Decrementing before the check means a new stream gets 29 emitting ticks.
            if (--stream.left[0] <= 0 || stream.left[0] > 30) {
                // 寿命の尽きたストリームは捨てる
                STREAMS.remove(i);
                continue;
            }
            // On average a bubble is emitted every third tick, pushed sideways by four times the
            // water current and rising at 0.08 to 0.12.
            if (RANDOM.m_188503_(3) == 0) {
                level.m_7106_(ParticleTypes.f_123795_,
                        stream.x + (RANDOM.m_188500_() - 0.5) * 0.15, stream.y + 0.05,
                        stream.z + (RANDOM.m_188500_() - 0.5) * 0.15,
                        WaterCurrent.x() * 4, 0.08 + RANDOM.m_188500_() * 0.04,
                        WaterCurrent.z() * 4);
            }
        }
    }

    /**
     * 暗い水中に漂う光。カメラ位置の明るさが GLOW_DARK_FROM 以下のとき、暗いほど多く出す。
     * それより明るい場所では出さず、持ち越しも捨てる
     */
    static final int GLOW_DARK_FROM = 7;
    static final float GLOW_RATE = 1.2F;
    static final int GLOW_RADIUS = 10;
    private static float glowCarry;

    private static void glow(ClientLevel level, Vec3 cam, float scale,
                             BlockPos.MutableBlockPos pos) {
        int light = level.m_46803_(BlockPos.m_274446_(cam));
        if (light > GLOW_DARK_FROM) { glowCarry = 0; return; }
        // The per-tick rate falls linearly with light: at light 0 it is 1.2 per tick and at light
        // 7 it is 0.15, both multiplied by scale.
        glowCarry += GLOW_RATE * scale * (1F - light / 8F);
        while (glowCarry >= 1F) {
            glowCarry -= 1F;
            double x = cam.f_82479_ + (RANDOM.m_188500_() * 2 - 1) * GLOW_RADIUS;
            double y = cam.f_82480_ + (RANDOM.m_188500_() * 2 - 1) * GLOW_RADIUS * 0.6;
            double z = cam.f_82481_ + (RANDOM.m_188500_() * 2 - 1) * GLOW_RADIUS;
            if (!level.m_6425_(pos.m_122169_(x, y, z)).m_205070_(FluidTags.f_13131_)) continue;
            // Glow particles spread across ±10 blocks horizontally and ±6 vertically, keep only
            // water positions, and drift with a random speed under 0.005 per axis.
            level.m_7106_(ParticleTypes.f_175827_, x, y, z,
                    (RANDOM.m_188500_() - 0.5) * 0.01, (RANDOM.m_188500_() - 0.5) * 0.01,
                    (RANDOM.m_188500_() - 0.5) * 0.01);
        }
    }

    private UnderwaterMotes() {}
}
