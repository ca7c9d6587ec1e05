/*
 * Builds the HUD packet for one player from exposure, infection stage, stage progress and fatigue,
 * rounding each to a fixed grid so small drifts do not make new packets. send packs the rounded
 * values into a long and compares it with the key stored on the player's Fatigue attachment.
 * Repeated calls therefore transmit only when something changes.
 */
package com.veltera.overgrownvegetation.survival;

import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.network.SurvivalHudPayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;

/**
 * 暴露・感染段階・疲労のHUD状態を {@link SurvivalHudPayload} でクライアントへ送る。
 *
 * <p>値は量子化してから送り、量子化した状態のキーが前回と同じなら送らない。</p>
 */
public final class SurvivalSync {

    /** 暴露量と段階進行の量子化の段数。 */
    static final int BAR_STEPS = 1024;
    /** 疲労の量子化の段数。 */
    static final int FATIGUE_STEPS = 1000;

    private SurvivalSync() {
    }

    /** バーの割合。感染中は段階の進み、そうでなければ暴露量。 */
    public static float barFraction(Player player) {
        if (SporeInfectionEffects.stageOf(player) > 0) {
            return stageProgress(player);
        }
        return (float) SporeExposureTracker.fraction(player);
    }

    /** 次の感染段階までの進み(0〜1)。 */
    public static float stageProgress(Player player) {
        return SporeInfectionEffects.stageFraction(player);
    }

    /** 量子化済みの送信データを作る。 */
    public static SurvivalHudPayload payload(Player player) {
        int stage = SporeInfectionEffects.stageOf(player);
        float fraction = quantize((float) SporeExposureTracker.fraction(player), BAR_STEPS);
        float stageProgress = quantize(stageProgress(player), BAR_STEPS);
        // Fatigue is rescaled from 0–100 to 0–1 before quantizing; effectsFrom is also divided by
        // 100 but is not quantized.
        float fatigue = quantize((float) (FatigueTracker.value(player) / 100.0), FATIGUE_STEPS);
        float effectsFrom = (float) (FatigueTracker.spec().effectsFrom() / 100.0);
        return new SurvivalHudPayload(fraction, stage, stageProgress, fatigue, effectsFrom);
    }

    /** 状態が変わったときだけ届ける。接続のない実プレイヤー以外には送らない。 */
    public static void send(Player player) {
        // Only a ServerPlayer that is not a FakePlayer and has a non-null f_8906_ gets a packet;
        // for the others, sentKey is left untouched.
        if (!(player instanceof ServerPlayer serverPlayer)
                || player instanceof FakePlayer
                || serverPlayer.f_8906_ == null) {
            return;
        }
        // Each value gets its own bit range: exposure at 0, progress at 12, fatigue at 24, stage
        // at 36 and effectsFrom at 44. Since 1024 needs 11 bits and 1000 needs 10, a 12-bit
        // spacing keeps them apart. For example, exposure 0.5 gives 512 and fatigue 0.4 gives 400
        // << 24.
        SurvivalHudPayload payload = payload(player);
        // 各値をビット列に詰めて1つのキーにする
        long key = Math.round(payload.exposure() * BAR_STEPS)
                | ((long) Math.round(payload.stageProgress() * BAR_STEPS) << 12)
                | ((long) Math.round(payload.fatigue() * FATIGUE_STEPS) << 24)
                | ((long) Math.min(255, payload.stage()) << 36)
                | ((long) Math.round(payload.effectsFrom() * 100) << 44);
        Fatigue fatigue = OvAttach.getData(player, ModAttachments.FATIGUE);
        // sentKey starts at -1, which no key built from non-negative parts can equal, so the first
        // such call sends.
        if (fatigue.sentKey == key) {
            return;
        }
        fatigue.sentKey = key;
        PacketDistributor.sendToPlayer(serverPlayer, payload);
    }

    private static float quantize(float value, int steps) {
        // Clamps to 0–1, then rounds to the nearest step. For example, 0.12345 with 1024 steps
        // gives 126.41, which rounds to 126 and becomes 0.12305.
        return Math.round(Mth.m_14036_(value, 0.0F, 1.0F) * steps) / (float) steps;
    }
}
