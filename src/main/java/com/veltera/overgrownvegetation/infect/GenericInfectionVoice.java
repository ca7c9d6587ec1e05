/*
 * Plays an infected entity's sound on the server through CrushedVoice's jittered voice, pitched
 * slightly below its normal voice pitch, and counts each play.
 */
package com.veltera.overgrownvegetation.infect;

import com.veltera.overgrownvegetation.voice.CrushedVoice;
import com.veltera.overgrownvegetation.voice.VoiceBands;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

/**
 * 汎用の感染体の声を、CrushedVoice のふるえ声で鳴らす入口。
 */
public final class GenericInfectionVoice {

    /** CrushedVoice に渡すふるえの強さ */
    private static final int JITTER_STRENGTH = 2;

    /**
     * Incremented on each successful play and never reset in this class.
     */
    public static int playedCount;

    private GenericInfectionVoice() {
    }

    /**
     * 感染体なら、元の声を音程を下げたふるえ声で鳴らす（サーバー側）。
     *
     * @param entity 声を出す Entity
     * @param sound  元の声
     * @param volume 音量
     * @return 鳴らしたら true（クライアント側・未感染なら false）
     */
    public static boolean play(LivingEntity entity, SoundEvent sound, float volume) {
        if (entity.level().isClientSide() || !GenericInfection.isTurned(entity)) {
            return false;
        }
        // The pitch is the entity's own voice pitch scaled by 0.92, so a pitch of 1.0 becomes
        // 0.92, about 8% lower.
        CrushedVoice.playFrom(entity, sound, volume, entity.getVoicePitch() * 0.92F,
                JITTER_STRENGTH, VoiceBands.small(entity));
        playedCount++;
        return true;
    }
}
