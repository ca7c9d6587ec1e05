/*
 * Plays a sound through CrushedVoice with the mode fixed to CRUSHED, the caller's pitch scaled by
 * PITCH, and the small flag taken from VoiceBands.small for the species. play uses the emitter's
 * position and sound source through playFrom, while playAt takes explicit coordinates and always
 * uses HOSTILE.
 */
package com.veltera.overgrownvegetation.voice;

import com.veltera.overgrownvegetation.corpse.G1Species;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** G1 個体の声を、つぶれ加工つきで鳴らす入口。 */
public final class G1Voice {

    /** 加工段階: つぶれ。 */
    public static final int MODE = CrushedVoice.CRUSHED;

    /** 元のピッチに掛ける倍率。 */
    public static final float PITCH = 0.92f;

    private G1Voice() {
    }

    /** エンティティの位置から鳴らす。帯域は種から決める。 */
    public static void play(Entity emitter, G1Species kind, SoundEvent sound, float volume, float pitch) {
        // A pitch of 1.0 becomes 0.92.
        CrushedVoice.playFrom(emitter, sound, volume, pitch * PITCH, MODE, VoiceBands.small(kind));
    }

    /** 指定座標から HOSTILE として鳴らす版。 */
    public static void playAt(ServerLevel level, double x, double y, double z, G1Species kind,
                              SoundEvent sound, float volume, float pitch) {
        CrushedVoice.play(level, x, y, z, sound, SoundSource.HOSTILE, volume, pitch * PITCH, MODE, VoiceBands.small(kind));
    }
}
