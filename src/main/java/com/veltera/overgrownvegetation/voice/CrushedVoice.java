/*
 * Builds a CrushedVoicePayload and hands it to PacketDistributor.sendToPlayersNear. The Holder
 * overload unwraps the sound and delegates to the SoundEvent overload. That overload, like
 * playFrom, takes its range from the sound and volume and uses strength 1. The ResourceLocation
 * overload computes a range from a fixed base and lets callers pass a strength and an optional
 * single player. All four entry points reach the private send, which adds a seed and clamps the
 * mode.
 */
package com.veltera.overgrownvegetation.voice;

import com.veltera.overgrownvegetation.network.CrushedVoicePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** 声を加工段階(mode 0-3)つきの CrushedVoicePayload として近くのプレイヤーへ送る。 */
public final class CrushedVoice {

    /** 加工なし。 */
    public static final int DRY = 0;
    /** かすれ。 */
    public static final int HOARSE = 1;
    /** つぶれ。 */
    public static final int CRUSHED = 2;
    /** つぶれ + 途切れ。 */
    public static final int CRUSHED_BREAKS = 3;

    private CrushedVoice() {
    }

    /** Holder 版。 */
    public static void play(ServerLevel level, double x, double y, double z, Holder<SoundEvent> sound,
                            SoundSource source, float volume, float pitch, int mode, boolean smallVoice) {
        play(level, x, y, z, sound.m_203334_(), source, volume, pitch, mode, smallVoice);
    }

    /** SoundEvent 版。範囲はサウンドと音量から決める。 */
    public static void play(ServerLevel level, double x, double y, double z, SoundEvent sound,
                            SoundSource source, float volume, float pitch, int mode, boolean smallVoice) {
        // The range comes from m_215668_ on the sound for this volume, and no single player is
        // targeted.
        double range = sound.m_215668_(volume);
        ResourceLocation id = sound.m_11660_();
        send(level, null, x, y, z, range, id, source, volume, pitch, mode, smallVoice, 1.0F);
    }

    /** エンティティの位置から鳴らす。サーバー側でないか、無音のエンティティなら何もしない。 */
    public static void playFrom(Entity speaker, SoundEvent sound, float volume, float pitch, int mode, boolean smallVoice) {
        // Returns early unless the entity's level is a ServerLevel, and also when m_20067_ is
        // true. The sound source is the entity's own m_5720_ rather than a value chosen by the
        // caller.
        if (!(speaker.m_9236_() instanceof ServerLevel level) || speaker.m_20067_()) return;
        float range = sound.m_215668_(volume);
        send(level, null, speaker.m_20185_(), speaker.m_20186_(), speaker.m_20189_(),
                range, sound.m_11660_(), speaker.m_5720_(), volume, pitch, mode, smallVoice, 1.0F);
    }

    /** サウンド ID と mode/small/strength を指定する版。範囲は音量 1 以下で 16、それを超えると 16 × 音量。 */
    public static void play(ServerLevel level, @Nullable ServerPlayer only,
                            double x, double y, double z, ResourceLocation id, SoundSource source,
                            float volume, float pitch, int mode, boolean smallVoice, float strength) {
        // A volume of 0.5 gives 16 and a volume of 2 gives 32, so the range never drops below 16.
        double range = volume > 1f ? 16.0f * volume : 16.0;
        send(level, only, x, y, z, range, id, source, volume, pitch, mode, smallVoice, strength);
    }

    private static void send(ServerLevel level, @Nullable ServerPlayer only,
                             double x, double y, double z, double range, ResourceLocation id,
                             SoundSource source, float volume, float pitch, int mode,
                             boolean smallVoice, float strength) {
        // シードはレベルの乱数から引いてペイロードに含める。mode は 0-3 に丸める。
        long seed = level.m_213780_().m_188505_();
        // Clamping maps a mode of 5 to 3 and -1 to 0, so the payload never carries a mode outside
        // the four constants. The only argument, null included, is passed through unchanged.
        PacketDistributor.sendToPlayersNear(level, only, x, y, z, range,
                new CrushedVoicePayload(id, source, x, y, z, volume, pitch,
                        Math.max(0, Math.min(3, mode)), smallVoice, strength, seed));
    }
}
