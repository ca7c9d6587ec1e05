/*
 * Plays two looping wind sounds, a near one and a far one placed downwind. Each tick, sampleInside
 * and openColumns measure how much of the surroundings is forest biome and how open the sky is,
 * and from these tick derives a smoothed gain. WindSoundModel is then run for the current tick and
 * the next 30, and the samples are published as a new Window. The sound instances read the
 * volatile window, gain and the far position through package accessors, and interpolate the window
 * by wall-clock time so they can follow the wind between ticks. shouldStop tells an instance that
 * it is no longer one of the two current ones, and stop and stopAll release them.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CaveLights;
import com.veltera.overgrownvegetation.client.atmosphere.GustField;
import com.veltera.overgrownvegetation.client.atmosphere.SunTrace;
import com.veltera.overgrownvegetation.client.atmosphere.Wind;
import com.veltera.overgrownvegetation.client.atmosphere.WindGate;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 森の風の音。近い音と遠い音の二つを鳴らし、先読みした風の値を [Window] として
 * 音源へ渡す。音源は窓を時間で補間して読む。
 */
public final class ForestWindSound {
    /** 先読みするティック数。 */
    private static final int AHEAD = 30;

    /** 遠い音の位置：風向きへの距離と目からの高さ。 */
    private static final double FAR_DISTANCE = 10;
    private static final double FAR_RISE = 6;

    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /**
     * Built lazily on the first enabled tick with the calmThreshold of that moment, and kept from
     * then on.
     */
    private static WindSoundModel model;

    /** 1ティックごとに先読みした風の値（AHEAD + 1 個）。 */
    static final class Window {
        /**
         * Every array is all zeros, so every sample reads 0; it is used before the first tick and
         * after stop.
         */
        static final Window SILENT = new Window(System.nanoTime(), new float[AHEAD + 1],
                new float[AHEAD + 1], new float[AHEAD + 1], new float[AHEAD + 1]);

        /**
         * Creation time in System.nanoTime units; sample measures the elapsed time from it.
         */
        private final long nanos;
        private final float[] nearW;
        private final float[] nearLevel;
        private final float[] farW;
        private final float[] farLevel;

        Window(long nanos, float[] nearW, float[] nearLevel, float[] farW, float[] farLevel) {
            this.nanos = nanos;
            this.nearW = nearW;
            this.nearLevel = nearLevel;
            this.farW = farW;
            this.farLevel = farLevel;
        }

        float w(boolean far, double offsetSeconds) {
            float[] samples = far ? farW : nearW;
            return sample(samples, offsetSeconds);
        }

        float level(boolean far, double offsetSeconds) {
            float[] samples = far ? farLevel : nearLevel;
            return sample(samples, offsetSeconds);
        }

        /** 窓を作ってからの経過時間（最大0.1秒）にずらしを足した位置で線形補間する。 */
        private float sample(float[] samples, double offsetSeconds) {
            // Elapsed time is capped at 0.1 s, which is two ticks, so a window that is not
            // replaced cannot drift further ahead than that.
            double elapsed = Math.min(0.1, Math.max(0, (System.nanoTime() - nanos) / 1e9));
            // t counts ticks into the window: 0.03 s elapsed plus a 0.5 s offset gives t=10.6,
            // which blends samples[10] and samples[11] with 0.6 on the latter. Any offset of 1.5 s
            // or more reads samples[30].
            double t = (elapsed + offsetSeconds) * 20;
            if (t <= 0) {
                return samples[0];
            }
            if (t >= AHEAD) {
                return samples[AHEAD];
            }
            // Here t < AHEAD, so i+1 is at most AHEAD and stays within arrays of length AHEAD+1.
            int i = (int) t;
            return samples[i] + (samples[i + 1] - samples[i]) * (float) (t - i);
        }
    }

    /**
     * A whole new Window replaces this one each tick; volatile makes the new reference visible to
     * other threads.
     */
    private static volatile Window window = Window.SILENT;

    private static WindSoundInstance near;
    private static WindSoundInstance far;

    private static float gain;
    /**
     * inside is the eased share of forest-biome probes; insideTarget is the latest raw share.
     */
    private static float inside;
    private static float insideTarget;
    /**
     * Eased openness of the sky, from 0 (covered) to 1 (open).
     */
    private static float open;
    /**
     * Latest openColumns result, refreshed every 10 ticks.
     */
    private static float openColumns;
    private static int quietTicks;
    /**
     * Ticks left to wait before the next start attempt after either instance was started.
     */
    private static int retryIn;
    private static long ticks;

    private static double farX;
    private static double farY;
    private static double farZ;

    private ForestWindSound() {
    }

    static Window window() {
        return window;
    }

    static float volume(boolean far) {
        return gain;
    }

    static double farX() {
        return farX;
    }

    static double farY() {
        return farY;
    }

    static double farZ() {
        return farZ;
    }

    static boolean shouldStop(WindSoundInstance instance) {
        return instance != near && instance != far;
    }

    /**
     * Clears the eased inside and open values and returns to the silent window; insideTarget and
     * openColumns keep their last values.
     */
    public static void stop() {
        stopAll(Minecraft.m_91087_());
        gain = 0f;
        inside = 0f;
        open = 0f;
        window = Window.SILENT;
    }

    public static void tick(Minecraft mc, ClientLevel level, LocalPlayer player, double time) {
        // While ambient wind is off, stop runs on every tick and ticks does not advance.
        if (!VisualQuality.ambientWind()) {
            stop();
            return;
        }
        ticks++;

        AtmosphereTable.SoundParams params = DesignData.atmosphere().sound();
        if (model == null) {
            model = new WindSoundModel(params.calmThreshold());
        }

        // Zero volume releases the instances but leaves inside, open and the window as they were.
        if (params.volume() <= 0f) {
            stopAll(mc);
            gain = 0f;
            return;
        }

        sampleInside(level, player);

        float storm = (float) GustField.INSTANCE.storm();
        // Example: volume 0.8, inside 0.2, storm 0.5, stormVolume 1, open 1 and no cave mix give
        // 0.8*max(0.2,0.35)*1.5 = 0.42. A storm lifts the floor above inside, and volume is capped
        // at 2.
        float target = Math.min(2f, params.volume()) * Math.max(inside, storm * 0.7f) * open
                * (1f + params.stormVolume() * storm) * (1f - CaveLights.soundMix());
        // Easing at 5% per tick makes wind swells slower than the water sound's 10%.
        gain += (target - gain) * 0.05f;

        double px = player.m_20185_();
        double pz = player.m_20189_();
        Wind wind = Wind.current();
        float[] nearW = new float[AHEAD + 1];
        float[] nearLevel = new float[AHEAD + 1];
        float[] farW = new float[AHEAD + 1];
        float[] farLevel = new float[AHEAD + 1];
        double dirX = 0;
        double dirZ = 0;
        float loudest = 0f;
        // Index i holds the model at time + i, and Window reads index i as i/20 seconds ahead.
        for (int i = 0; i <= AHEAD; i++) {
            model.compute(wind, px, pz, time + i);
            nearW[i] = (float) model.nearW;
            nearLevel[i] = (float) model.nearLevel;
            farW[i] = (float) model.farW;
            farLevel[i] = (float) model.farLevel;
            loudest = Math.max(loudest, Math.max(nearLevel[i], farLevel[i]));
            // Only the current sample sets the direction used to place the far sound.
            if (i == 0) {
                dirX = model.dirX;
                dirZ = model.dirZ;
            }
        }
        window = new Window(System.nanoTime(), nearW, nearLevel, farW, farLevel);

        // 遠い音は風向きの先、少し上に置く
        farX = px + dirX * FAR_DISTANCE;
        farY = player.m_20188_() + FAR_RISE;
        farZ = pz + dirZ * FAR_DISTANCE;

        SoundManager manager = mc.m_91106_();
        boolean muted = mc.f_91066_.m_92147_(SoundSource.AMBIENT) <= 0f
                || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0f;
        // loudest covers the whole 30-tick window, so sounds can start before a coming gust
        // arrives.
        boolean windy = loudest > 0.004f;
        if (gain > 0.002f && !muted && windy) {
            quietTicks = 0;
            // retryIn counts down only on ticks that want sound.
            if (retryIn > 0) {
                retryIn--;
            } else {
                boolean started = false;
                // Each instance is recreated on its own when it is null or the manager's m_120403_
                // check fails; starting either one sets the 40-tick wait.
                if (near == null || !manager.m_120403_(near)) {
                    near = new WindSoundInstance(false);
                    manager.m_120367_(near);
                    started = true;
                }
                if (far == null || !manager.m_120403_(far)) {
                    far = new WindSoundInstance(true);
                    manager.m_120367_(far);
                    started = true;
                }
                if (started) {
                    // 鳴らし直した後はしばらく待つ
                    retryIn = 40;
                }
            }
        } else if (++quietTicks > 60) {
            stopAll(mc);
        }

        if (DEV_LOG && ticks % 100 == 0) {
            OvergrownVegetation.LOGGER.info(
                    "ForestWindSound 大きさ={} 中={} 空={} 嵐={} まわり={}/{} 遠く={}/{} 向き=({}, {}) 鳴っている={}/{} 揺れ={}",
                    String.format("%.3f", gain), String.format("%.2f", inside), String.format("%.2f", open),
                    String.format("%.2f", storm),
                    String.format("%.2f", nearW[0]), String.format("%.3f", nearLevel[0]),
                    String.format("%.2f", farW[0]), String.format("%.3f", farLevel[0]),
                    String.format("%.2f", dirX), String.format("%.2f", dirZ),
                    near != null && manager.m_120403_(near), far != null && manager.m_120403_(far),
                    String.format("%.2f", WindGate.value(0f)));
        }
    }

    /**
     * 周りが森のバイオームかどうか（中心と半径12の8方向）と、空がどれだけ開けているかを測る。
     */
    private static void sampleInside(ClientLevel level, LocalPlayer player) {
        // The biome probe runs every 20 ticks, or every 5 while inside is exactly 0, as it is at
        // first, after stop, or when no probe has hit a forest.
        if (ticks % 20 == 0 || (inside == 0 && ticks % 5 == 0)) {
            int samples = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Indices 0–7 step 45° around a 12-block ring at foot height, and index 8 has probe 0
            // and tests the player's own spot; five hits give 5/9 ≈ 0.56.
            for (int i = 0; i < 9; i++) {
                double angle = i * Math.PI / 4;
                double probe = i == 8 ? 0 : 12;
                pos.m_122169_(player.m_20185_() + Math.cos(angle) * probe, player.m_20186_(),
                        player.m_20189_() + Math.sin(angle) * probe);
                if (ModBiomes.isOvergrownLike(level.m_204166_(pos))) {
                    samples++;
                }
            }
            insideTarget = samples / 9f;
        }
        // At 2.5% per tick, inside needs about 90 ticks to cover 90% of a change.
        inside += (insideTarget - inside) * 0.025f;

        if (ticks % 10 == 0) {
            openColumns = openColumns(level, player);
        }

        // 目の位置の空の明るさからも開け具合を見る
        BlockPos pos = BlockPos.m_274446_(player.m_146892_());
        // Sky light 2 or below maps to 0 and 10 or above to 1; light 4 gives 0.25, which
        // smoothstep turns into 0.15625.
        float skyExposure = Mth.m_14036_((level.m_45517_(LightLayer.SKY, pos) - 2) / 8f, 0f, 1f);
        skyExposure = skyExposure * skyExposure * (3f - 2f * skyExposure);

        // Either a clear column or bright sky light is enough to count as open.
        float open = Math.max(openColumns, skyExposure);
        // 目が水や溶岩に入っているときは抑える
        if (player.m_204029_(FluidTags.f_13131_) || player.m_204029_(FluidTags.f_13132_)) {
            open *= 0.2f;
        }
        // The local open shadows the field, so the field is written through the class name.
        ForestWindSound.open += (open - ForestWindSound.open) * 0.05f;
    }

    /**
     * 頭上が塞がれているかを調べる柱（プレイヤーの位置からのずれ）。
     */
    private static final int[][] OPEN_COLUMNS = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};

    /** 目より上に遮るブロックがない柱の割合。 */
    private static float openColumns(ClientLevel level, LocalPlayer player) {
        int open = 0;
        // Checks start one block above the eye block, so the block holding the eyes never covers.
        int startY = Mth.m_14107_(player.m_20188_()) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int[] offset : OPEN_COLUMNS) {
            int x = Mth.m_14107_(player.m_20185_()) + offset[0];
            int z = Mth.m_14107_(player.m_20189_()) + offset[1];
            // Only blocks below the WORLD_SURFACE height are tested; a column with nothing there
            // is open.
            int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            boolean covered = false;
            for (int y = startY; y < surface && !covered; y++) {
                if (SunTrace.sectionIsAir(level, x, y, z)) {
                    // 空気だけのセクションは飛ばす
                    y |= 15;
                    continue;
                }
                // The first block that passes m_60815_ covers the column, and the loop condition
                // ends the scan.
                covered = level.m_8055_(pos.m_122178_(x, y, z)).m_60815_();
            }
            if (!covered) {
                open++;
            }
        }
        // With five columns, the result is one of 0, 0.2, 0.4, 0.6, 0.8 or 1.
        return (float) open / OPEN_COLUMNS.length;
    }

    /**
     * Releases both instances and resets quietTicks; gain and the window are left to the caller.
     */
    private static void stopAll(Minecraft mc) {
        if (near != null) {
            mc.m_91106_().m_120399_(near);
            near = null;
        }
        if (far != null) {
            mc.m_91106_().m_120399_(far);
            far = null;
        }
        quietTicks = 0;
    }
}
