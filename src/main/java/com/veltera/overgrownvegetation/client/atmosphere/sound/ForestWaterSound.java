/*
 * Plays one looping water ambience whose volume and position follow the surface water around the
 * player. tick runs every client tick: every 20th tick scan sets a target volume, a weighted
 * centre (x, y, z) and the flowing share, and each tick gain eases toward that target before the
 * WaterSoundInstance is started or stopped. The instance reads gain and the centre through the
 * package accessors, and shouldStop retires any instance that is no longer the one held in sound.
 * All of this state is static and shared by these methods.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * 川や滝のせせらぎ。プレイヤーの周りの水面を重み付きで数え、その重心から鳴らす。
 * 近い水ほど重く、流れている水は flowingWeight で重み付けする。
 */
public final class ForestWaterSound {
    /**
     * Read once when the class loads; when true, a status line is logged every 100 ticks.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /**
     * The only instance that counts as current; replacing it or setting it to null makes
     * shouldStop return true for the old one.
     */
    private static WaterSoundInstance sound;

    /**
     * Smoothed volume read by the instance; it moves 10% of the remaining distance toward target
     * each tick.
     */
    private static float gain;
    private static float target;

    /** 流れている水の割合 [0,1]。 */
    static volatile float flow;

    /** 水の重心。 */
    private static double x;
    private static double y;
    private static double z;

    /**
     * Consecutive ticks without a reason to play while an instance exists; reset to 0 whenever
     * playing is wanted.
     */
    private static int quietTicks;
    private static long ticks;

    /** ログ用の重みの合計。 */
    private static float weighed;

    private ForestWaterSound() {
    }

    static float gain() {
        return gain;
    }

    static double x() {
        return x;
    }

    static double y() {
        return y;
    }

    static double z() {
        return z;
    }

    /**
     * True for every instance once stop has set sound to null.
     */
    static boolean shouldStop(WaterSoundInstance instance) {
        return instance != sound;
    }

    public static void stop() {
        if (sound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(sound);
            sound = null;
        }
        gain = 0f;
        target = 0f;
    }

    /**
     * 20ティックに一度水を測り、毎ティック音量を目標へ寄せる。
     * 小さいまま60ティック続いたら止める。
     */
    public static void tick(Minecraft mc, ClientLevel level, LocalPlayer player) {
        ticks++;

        // Parameters are read again on each tick, so turning enabled off stops the sound on the
        // next tick.
        AtmosphereTable.WaterParams w = DesignData.atmosphere().water();
        if (!w.enabled()) {
            if (sound != null) {
                stop();
            }
            return;
        }

        // Between scans, target stays fixed and only gain keeps moving.
        if (ticks % 20 == 0) {
            scan(level, player, w);
        }

        // With gain 0 and target 0.5, gain becomes 0.05, then 0.095, and reaches about 0.44 after
        // 20 ticks.
        gain += (target - gain) * 0.1f;

        boolean allow = mc.f_91066_.m_92147_(SoundSource.AMBIENT) > 0f
                && mc.f_91066_.m_92147_(SoundSource.MASTER) > 0f;

        if (gain > 0.003f && allow) {
            quietTicks = 0;
            // A new instance is made when there is none or when the manager's m_120403_ check on
            // the current one fails.
            if (sound == null || !mc.m_91106_().m_120403_(sound)) {
                sound = new WaterSoundInstance();
                mc.m_91106_().m_120367_(sound);
            }
        } else if (sound != null && ++quietTicks > 60) {
            stop();
        }

        if (DEV_LOG && ticks % 100 == 0) {
            OvergrownVegetation.LOGGER.info(
                    "ForestWaterSound 水 {} 流れ {} 大きさ {} 鳴る {}",
                    String.format("%.1f", weighed), String.format("%.2f", flow),
                    String.format("%.3f", gain), sound != null);
        }
    }

    /**
     * 表面の水だけを数える（上に水がない水ブロック）。
     */
    private static void scan(ClientLevel level, LocalPlayer player, AtmosphereTable.WaterParams w) {
        int r = Mth.m_14167_(w.radius());
        int px = Mth.m_14107_(player.m_20185_());
        int py = Mth.m_14107_(player.m_20188_());
        int pz = Mth.m_14107_(player.m_20189_());

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double total = 0;
        double flowing = 0;
        double sx = 0;
        double sy = 0;
        double sz = 0;

        // Only columns inside the horizontal disc d <= r*r are tested, and each adds at most one
        // surface block.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int d = dx * dx + dz * dz;
                if (d > r * r) {
                    continue;
                }
                // 目の高さの3つ上から6つ下まで、上から最初の水面を探す
                int ix = px + dx;
                int iz = pz + dz;
                // The search runs downward, so the highest block that qualifies is used and break
                // ends the column.
                for (int dy = 3; dy >= -6; dy--) {
                    FluidState state = level.m_6425_(pos.m_122178_(ix, py + dy, iz));
                    if (!state.m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }
                    if (level.m_6425_(pos.m_122178_(ix, py + dy + 1, iz)).m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }
                    // 近いほど重く、流れている水は flowingWeight を掛ける
                    double wt = 1.0 / (1 + (d + dy * dy) / 36.0);
                    wt *= state.m_76170_() ? 1.0 : w.flowingWeight();

                    total += wt;
                    if (!state.m_76170_()) {
                        flowing += wt;
                    }
                    // x and z use the block centre; y sits 0.8 above the block's base, near the
                    // water surface.
                    sx += wt * (ix + 0.5);
                    sy += wt * (py + dy + 0.8);
                    sz += wt * (iz + 0.5);
                    break;
                }
            }
        }

        weighed = (float) total;

        // With no water, target falls to 0 while the last centre and flow are kept.
        if (total <= 0) {
            target = 0f;
            return;
        }

        x = sx / total;
        y = sy / total;
        z = sz / total;
        flow = (float) Mth.m_14008_(flowing / total, 0.0, 1.0);

        // minBlocks から fullBlocks までを滑らかに寄せる
        float t = Mth.m_14036_((float) ((total - w.minBlocks()) / (w.fullBlocks() - w.minBlocks())), 0f, 1f);
        float near = t * t * (3 - 2 * t);

        // 水中では小さくする
        float underwater = player.m_5842_() ? 0.3f : 1f;

        // ForestPresence.overgrown() scales the whole target, alongside the configured volume.
        target = w.volume() * near * ForestPresence.overgrown() * underwater;
    }
}
