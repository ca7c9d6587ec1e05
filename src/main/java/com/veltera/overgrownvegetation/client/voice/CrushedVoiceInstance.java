/*
 * A positioned, linearly attenuated sound whose chosen Sound is swapped in m_6775_. If
 * CrushedVoiceCache has a ready buffer, the sound is replaced by the cached name. If the build is
 * still running, it becomes a placeholder and a delayed replay is scheduled. Otherwise it becomes
 * a streamed copy of the original. The streamed case goes through getStream, which wraps the
 * library stream in CrushedAudioStream with a VoiceCrusher built from the same mode, lo, hi and
 * strength values the cache uses.
 */
package com.veltera.overgrownvegetation.client.voice;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * 加工して鳴らす声。声を汚す計算は {@link VoiceCrusher} と {@link CrushedAudioStream} に任せる。
 *
 * <p>加工した声を {@link CrushedVoiceCache} が持っていればそれを鳴らし、無ければ
 * {@link #getStream} で流しながら加工する。
 */
@OnlyIn(Dist.CLIENT)
public final class CrushedVoiceInstance extends AbstractSoundInstance {
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** 加工が済むのを待って鳴らし直す回数の上限。 */
    private static final int MAX_WAITS = 2;

    private final int mode;
    private final double lo;
    private final double hi;
    private final double strength;
    private final boolean small;
    /** 加工待ちで鳴らし直した回数。 */
    private int waits;
    /** 鳴らし直しで使う、先に選ばれた音。 */
    @Nullable
    private Sound forced;

    /* 鳴らし直しで使う引数 */
    private final SoundSource sourceArg;
    private final float strengthArg;

    public CrushedVoiceInstance(ResourceLocation location, SoundSource source,
                                double x, double y, double z, float volume, float pitch,
                                int mode, boolean small, float strength, long seed) {
        super(location, source, RandomSource.m_216335_(seed));
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.mode = mode;
        // These values match the ones CrushedVoiceCache.build picks from its spread flag, so
        // cached and streamed playback are processed alike.
        this.lo = small ? 700.0 : 350.0;
        this.hi = small ? 4200.0 : 2600.0;
        this.small = small;
        this.strength = strength;
        // Kept only so the replay constructor can be called with the original source and float
        // strength.
        this.sourceArg = source;
        this.strengthArg = strength;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR; // 距離で線形に減衰する
        this.f_119582_ = false;
    }

    /**
     * 鳴らす音を決める。加工した声を持っていればその名前に差し替え、作っている最中なら
     * 済んでから鳴らし直す(最大 {@link #MAX_WAITS} 回)。それ以外は流しながら加工する。
     */
    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        WeighedSoundEvents events;
        // A replay skips the random choice: it fetches the events by location again and reuses the
        // Sound picked the first time.
        if (forced != null) {
            events = soundManager.m_120384_(f_119572_);
            f_119570_ = forced;
        } else {
            events = super.m_6775_(soundManager);
        }
        Sound sound = f_119570_;
        // The sound is left as it is when there is no event or sound, when it is one of
        // SoundManager's two special sounds, or when m_119796_ is true.
        if (events == null || sound == null || sound == SoundManager.f_120344_
                || sound == SoundManager.f_271451_ || sound.m_119796_()) {
            return events;
        }
        // On the first play of a sound, this call also starts the build and returns null.
        ResourceLocation staticSound = CrushedVoiceCache.staticLocation(
            sound.m_119787_(), sound.m_119790_(), mode, small, strength);
        // On a first play, the build just started is still running, so the play waits. Once waits
        // reaches MAX_WAITS, it falls through to streaming.
        if (staticSound == null && waits < MAX_WAITS) {
            var built = CrushedVoiceCache.building(sound.m_119787_(), mode, small, strength);
            if (built != null) {
                // 今回は空の音にして、加工が済んだら同じ音で鳴らし直す
                var once = new CrushedVoiceInstance(f_119572_, sourceArg, f_119575_, f_119576_, f_119577_,
                    f_119573_, f_119574_, mode, small, strengthArg, 0L);
                once.waits = waits + 1;
                once.forced = sound;
                // whenComplete fires on success or failure, and the replay is posted to the client
                // thread. After a failed build the replay finds the entry neither ready nor
                // running, so it streams.
                built.whenComplete((buffer, error) -> Minecraft.m_91087_().execute(
                    () -> Minecraft.m_91087_().m_91106_().m_120367_(once)));
                f_119570_ = SoundManager.f_271451_;
                if (DEV_LOG) {
                    OvergrownVegetation.LOGGER.info("CrushedVoice 加工が済んでから鳴らす {} 版 {}",
                        sound.m_119787_(), mode);
                }
                return events;
            }
        }
        // The flag after Sound.Type.FILE is true only in the fallback case, where there is no
        // cached name.
        f_119570_ = new Sound(
            (staticSound != null ? staticSound : sound.m_119787_()).toString(),
            sound.m_235146_(), sound.m_235147_(), sound.m_7789_(),
            Sound.Type.FILE, staticSound == null, false, sound.m_119798_());
        if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CrushedVoice {} {} 版 {}",
                staticSound != null ? "持った方で鳴らす" : "流して鳴らす", sound.m_119787_(), mode);
        }
        return events;
    }

    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean preload) {
        String name = sound.m_119787_().toString();
        // 最初に鳴らすときに差し込みが効いているか確かめる
        CrushedVoiceCache.checkHook(loader);
        return loader.m_120204_(sound.m_119790_(), preload).thenApply(in -> {
            try {
                return CrushedAudioStream.open(in,
                    new VoiceCrusher(in.m_6206_().getSampleRate(), mode, lo, hi, strength), name);
            } catch (IOException e) {
                OvergrownVegetation.LOGGER.warn("声の加工: 元の流れを読めなかった({}): {}", name, e.toString());
                // Rethrowing wrapped makes the returned future fail instead of yielding a stream.
                throw new CompletionException(e);
            }
        });
    }
}
