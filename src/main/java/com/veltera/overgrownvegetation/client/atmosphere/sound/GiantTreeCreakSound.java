/*
 * Starts one-shot creaking voices on up to four of the nearest giant trees when the gust strength
 * at a tree's axis rises past a threshold. tick first retires voices that have finished or stayed
 * too long, then tracks each tree by GiantLifeTrees.key. ABOVE holds trees above the threshold,
 * with hysteresis, and a rising edge opens a wait in PEAK and PENDING_SINCE until the strength
 * stops rising or 20 ticks pass. The voice is then built with a TrunkCreakSynth from the peak
 * strength, and NEXT blocks that tree for its cooldown. At the end of each tick, ABOVE, PEAK and
 * PENDING_SINCE are pruned to the trees still in range, while NEXT keeps its entries until stop.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.GiantLifeTrees;
import com.veltera.overgrownvegetation.client.atmosphere.GiantTrees;
import com.veltera.overgrownvegetation.client.atmosphere.GustField;
import com.veltera.overgrownvegetation.data.AtmosphereGiantLife;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * 近くの巨木の軋み。木の位置の突風が閾値を越えたとき、強さの山を少し待ってから鳴らし、
 * 木ごとにクールダウンを挟む。
 */
public final class GiantTreeCreakSound {
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** 対象にする近い木の数。 */
    private static final int MAX_TREES = 4;

    /**
     * Voices started here; only stop and the retire loop remove them.
     */
    private static final List<ForestInsectSound.Voice> CALLS = new ArrayList<>();

    private static final LongOpenHashSet ABOVE = new LongOpenHashSet();
    /**
     * Tick before which a tree may not open a new wait; a missing key reads as 0.
     */
    private static final Long2LongOpenHashMap NEXT = new Long2LongOpenHashMap();
    /**
     * Highest strength seen during a tree's open wait; its presence marks the wait as open.
     */
    private static final Long2DoubleOpenHashMap PEAK = new Long2DoubleOpenHashMap();
    private static final Long2LongOpenHashMap PENDING_SINCE = new Long2LongOpenHashMap();

    private static long ticks;
    /**
     * Counter mixed into each synth seed so that successive creaks differ.
     */
    private static int seeds = 1;
    private static int creaks;

    private GiantTreeCreakSound() {
    }

    public static void stop() {
        for (ForestInsectSound.Voice voice : CALLS) {
            voice.removed = true;
            if (voice.sound != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(voice.sound);
            }
        }
        CALLS.clear();
        ABOVE.clear();
        NEXT.clear();
        PEAK.clear();
        PENDING_SINCE.clear();
    }

    public static void tick(Minecraft mc, ClientLevel level, LocalPlayer player, double partialTick) {
        AtmosphereGiantLife.CreakParams params = DesignData.atmosphere().giantLife().creak();
        // While disabled, ticks does not advance, and stop runs only when there is state to clear.
        if (!params.enabled() || !VisualQuality.ambientWind()) {
            if (!CALLS.isEmpty() || !ABOVE.isEmpty()) {
                stop();
            }
            return;
        }
        ticks++;

        // The list is walked backwards so that remove(i) does not skip the next voice.
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            ForestInsectSound.Voice voice = CALLS.get(i);
            boolean playing = voice.sound != null && voice.sound.started;
            if (voice.call.done() || (playing && !mc.m_91106_().m_120403_(voice.sound))
                    // 長く残った声も片付ける（始まらないままなら200ティック、鳴っていれば400ティック）
                    || ++voice.retireTicks > (playing ? 400 : 200)) {
                voice.removed = true;
                if (voice.sound != null) {
                    mc.m_91106_().m_120399_(voice.sound);
                }
                CALLS.remove(i);
            }
        }

        // With dev logging on, creaks fire even when the ambient or master volume is 0.
        boolean audible = DEV_LOG || (mc.f_91066_.m_92147_(SoundSource.AMBIENT) > 0
                && mc.f_91066_.m_92147_(SoundSource.MASTER) > 0);

        List<GiantTrees.Info> trees = GiantLifeTrees.nearest(player.m_20185_(), player.m_20189_(),
                params.range(), MAX_TREES);

        LongOpenHashSet seen = new LongOpenHashSet();
        for (GiantTrees.Info info : trees) {
            long key = GiantLifeTrees.key(info);
            seen.add(key);

            double strength = GustField.INSTANCE.strength(info.axisX(), info.axisZ(), partialTick);
            // With threshold 1.0, a tree enters ABOVE at 1.0 and leaves only below 0.8, so a gust
            // that wobbles around 1.0 makes one edge, not many.
            boolean above = strength >= params.threshold();
            // 閾値を越えた瞬間
            boolean edge = above && !ABOVE.contains(key);
            if (above) {
                ABOVE.add(key);
            } else if (strength < params.threshold() * 0.8) {
                // ヒステリシス
                ABOVE.remove(key);
            }

            // 越えた瞬間から強さの山を待ち始める
            if (edge && ticks >= NEXT.getOrDefault(key, 0L) && audible && !PEAK.containsKey(key)) {
                PEAK.put(key, strength);
                PENDING_SINCE.put(key, ticks);
                continue;
            }
            if (!PEAK.containsKey(key)) {
                continue;
            }
            // 強まり続ける間は20ティックまで待つ
            double peakStrength = PEAK.get(key);
            // On the first tick with no rise, or once 20 ticks have passed since the edge, the
            // code below plays the creak with the highest recorded strength.
            if (strength > peakStrength && ticks - PENDING_SINCE.get(key) < 20) {
                PEAK.put(key, strength);
                continue;
            }
            PEAK.remove(key);
            PENDING_SINCE.remove(key);
            strength = peakStrength;

            // Cooldown is in seconds: 2.5 gives Math.round(50.0), so 50 ticks.
            NEXT.put(key, ticks + Math.round(params.cooldown() * 20.0));

            // 閾値から最大の強さまでのどこにいるか
            double drive = Math.min(1, (strength - params.threshold())
                    / Math.max(0.05, GustField.INSTANCE.maxStrength() - params.threshold()));

            // Eye height is clamped to the trunk's span, so the creak comes from the part of the
            // trunk level with the eyes, or from the nearest end.
            double voiceY = Math.max(info.baseY(), Math.min(info.topY(), player.m_20188_()));
            // The distance is used only in the log line below.
            double distance = Math.sqrt(GiantLifeTrees.distSqr(info, player.m_20185_(), player.m_20189_()));

            ForestInsectSound.Voice voice = new ForestInsectSound.Voice(null,
                    new TrunkCreakSynth(0x7C2E0000 + seeds++ * 104729, drive),
                    "giant_creak", params.range(), info.axisX(), voiceY, info.axisZ());
            voice.volume = params.volume() * (float) (0.6 + 0.4 * drive);
            voice.sound = new InsectSoundInstance(voice);
            CALLS.add(voice);
            mc.m_91106_().m_120367_(voice.sound);

            creaks++;
            if (DEV_LOG) {
                OvergrownVegetation.LOGGER.info(
                        "GiantTreeCreak 軋み #{} 木 {} {} 突風の強さ {}(しきい {})押し {} 水平距離 {} 大きさ {} 線形の減り後の目安 {}",
                        creaks, String.format("%.0f", info.axisX()), String.format("%.0f", info.axisZ()),
                        String.format("%.2f", strength), String.format("%.2f", params.threshold()),
                        String.format("%.2f", drive), String.format("%.1f", distance),
                        String.format("%.2f", voice.volume),
                        String.format("%.2f", voice.volume * Math.max(0, 1 - distance / params.range())));
            }
        }

        // Trees that left the nearest list lose their ABOVE flag and any open wait, but NEXT keeps
        // their cooldown for when they return.
        ABOVE.retainAll(seen);
        PEAK.keySet().retainAll(seen);
        PENDING_SINCE.keySet().retainAll(seen);

        if (DEV_LOG && ticks % 100 == 0 && !trees.isEmpty()) {
            GiantTrees.Info nearestTree = trees.get(0);
            OvergrownVegetation.LOGGER.info(
                    "GiantTreeCreak 近い木 {} 本 いちばん近い木の突風 {} 水平距離 {} 鳴った回数 {}",
                    trees.size(),
                    String.format("%.2f", GustField.INSTANCE.strength(nearestTree.axisX(),
                            nearestTree.axisZ(), partialTick)),
                    String.format("%.1f", Math.sqrt(GiantLifeTrees.distSqr(nearestTree, player.m_20185_(), player.m_20189_()))),
                    creaks);
        }
    }
}
