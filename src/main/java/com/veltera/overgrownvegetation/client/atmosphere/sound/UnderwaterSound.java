/*
 * Plays a synthesized underwater ambience while the player is submerged, and chooses the volume
 * multiplier other code reads for the vanilla underwater sound. Once per client tick, tick
 * measures depth and whether the water is sea, computes a target volume, eases SOURCE.gain toward
 * it, and starts or drops a LoopSoundInstance that pulls samples from SOURCE. All state is static
 * and shared across ticks; stop resets it. An instance stops itself once it is no longer the
 * current sound field, so replacing or clearing that field retires the old one.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.corruption.UnderwaterPlants;
import com.veltera.overgrownvegetation.data.AtmosphereSound;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * 潜っているあいだ水中環境音を流す。
 *
 * 繁茂バイオームの水中では、バニラ水中音に掛ける音量倍率も設定値に切り替える。
 */
public final class UnderwaterSound {
    /**
     * The ov.devbridge system property turns on logging and forces playback even when the volumes
     * are zero.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** バニラ水中音に掛ける音量倍率 */
    private static volatile float vanillaScale = 1.0f;

    // 水中環境音の音源と再生中のインスタンス
    private static final Source SOURCE = new Source();
    /**
     * Null while nothing is playing. Source.shouldStop compares each instance against it.
     */
    @Nullable private static LoopSoundInstance sound;

    /**
     * Drives the 10-tick depth measurement and the 100-tick log.
     */
    private static long ticks;
    /**
     * The previous tick's in-water state. It triggers an immediate measurement on entry and marks
     * log transitions.
     */
    private static boolean wasIn;
    /**
     * Water blocks counted above the eye, capped at 64.
     */
    private static int depth;
    private static boolean sea;
    /** 繁茂していない水中での音量倍率 */
    static final float CLEAR_WATER_VOLUME = 0.4F;

    private UnderwaterSound() {}

    /** バニラ水中音に掛ける音量倍率。既定1。 */
    public static float vanillaScale() {
        return vanillaScale;
    }

    public static void stop() {
        if (sound != null) {
            // The same sound-manager call tick uses when the player leaves the water.
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
            sound = null;
        }
        // Resetting gain makes the next dive fade in from silence. Clearing wasIn makes it measure
        // depth at once.
        SOURCE.gain = 0;
        vanillaScale = 1.0f;
        wasIn = false;
    }

    public static void tick(Minecraft mc, ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.ambientUnderwater()) {
            // Reset only when there is still something playing or scaled.
            if (sound != null || vanillaScale != 1.0f) {
                stop();
            }
            return;
        }
        ticks++;
        final AtmosphereSound.WaterSoundParams p = DesignData.atmosphere().sound().water();
        // 環境音か全体の音量が0なら鳴らさない（開発ログ時は常に鳴らす）
        boolean audible = DEV_LOG
                || (mc.f_91066_.m_92147_(SoundSource.AMBIENT) > 0
                && mc.f_91066_.m_92147_(SoundSource.MASTER) > 0);

        final BlockPos eye = BlockPos.m_274446_(player.m_146892_());
        final boolean inWater = player.m_204029_(FluidTags.f_13131_);
        final boolean grown = inWater && overgrownWater(level.m_204166_(eye));

        // The vanilla multiplier switches at once, without the fade the ambience gets.
        vanillaScale = grown ? p.vanillaScale() : 1.0f;

        float target = 0;
        if (inWater) {
            // 水面までの深さと海かどうかは10ティックごと（入水直後は即時）に測る
            if (ticks % 10 == 0 || !wasIn) {
                int d = 0;
                BlockPos.MutableBlockPos m = eye.m_122032_();
                // Moves the mutable position up one block before each check, so depth 0 means the
                // block above the eye is not water.
                while (d < 64 && level.m_6425_(m.m_122184_(0, 1, 0)).m_205070_(FluidTags.f_13131_)) {
                    d++;
                }
                depth = d;
                sea = UnderwaterPlants.isSea(level.m_204166_(eye));
            }
            // Reaches 1 once depth is at least depthFull.
            float depthFactor = Math.min(1f, depth / p.depthFull());
            // Example: with volume 1, depthVolume 0.5 and a full depth factor, the target is 0.5,
            // or 0.2 outside overgrown water.
            target = p.volume() * (1f - (1f - p.depthVolume()) * depthFactor)
                    * (grown ? 1f : CLEAR_WATER_VOLUME);

            // Built once on the first dive and reused. Later ticks only update its sea and depth
            // inputs.
            if (SOURCE.synth == null) {
                SOURCE.synth = new CaveWaterSynth.Underwater(0x0A7E_0001, sea);
            }
            SOURCE.synth.sea = sea ? 1f : 0f;
            SOURCE.synth.depth = depthFactor;
        }

        // A swing from 0 to full volume takes fadeIn or fadeOut seconds at 20 ticks per second.
        // For example, fadeIn 2 moves volume/40 per tick.
        float rate = p.volume() / ((target > SOURCE.gain ? p.fadeIn() : p.fadeOut()) * 20f);
        SOURCE.gain = target > SOURCE.gain
                ? Math.min(target, SOURCE.gain + rate)
                : Math.max(target, SOURCE.gain - rate);

        if (SOURCE.gain > 0.001f && audible) {
            // Restarts when no instance exists or the manager no longer reports this one as
            // active.
            if (sound == null || !mc.m_91106_().m_120403_(sound)) {
                sound = new LoopSoundInstance("underwater", SOURCE, true);
                mc.m_91106_().m_120367_(sound);
            }
        } else if (sound != null && !inWater) {
            mc.m_91106_().m_120399_(sound);
            sound = null;
        }

        if (DEV_LOG && (inWater != wasIn || (ticks % 100 == 0 && (inWater || sound != null)))) {
            OvergrownVegetation.LOGGER.info("UnderwaterSound {} {} 水深 {} 大きさ {}(目標 {})バニラの水中音 ×{} 流れ {}",
                    inWater != wasIn ? (inWater ? "潜った" : "浮かんだ") : "潜っている",
                    sea ? "海" : "川・池", depth, String.format("%.3f", SOURCE.gain),
                    String.format("%.3f", target), String.format("%.2f", vanillaScale),
                    sound != null && sound.streaming ? "あり" : "なし");
        }
        // Must stay last so the checks above compare against the previous tick.
        wasIn = inWater;
    }

    static boolean overgrownWater(Holder<Biome> biome) {
        return biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWTH_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWN_RIVER)
                || biome.m_203565_(ModBiomes.OVERGROWTH_RIVER)
                || biome.m_203565_(ModBiomes.OVERGROWN)
                || biome.m_203565_(ModBiomes.OVERGROWTH);
    }

    /**
     * The sample and volume provider for the loop instance, positioned at the origin.
     */
    private static final class Source implements LoopSoundInstance.Source {
        volatile float gain;
        private CaveWaterSynth.Underwater synth;

        @Override
        public float volume() {
            return gain;
        }

        // 位置は常に原点
        @Override
        public double x() {
            return 0;
        }

        @Override
        public double y() {
            return 0;
        }

        @Override
        public double z() {
            return 0;
        }

        @Override
        public boolean shouldStop(LoopSoundInstance instance) {
            // Any instance other than the current one, including every instance after stop clears
            // the field, ends itself.
            return instance != sound;
        }

        @Override
        public void render(float[] out, int frames) {
            // Reads the field once. Before the first dive it is null and out is left untouched.
            CaveWaterSynth.Underwater s = synth;
            if (s != null) {
                s.render(out, 0, frames, 1);
            }
        }
    }
}
