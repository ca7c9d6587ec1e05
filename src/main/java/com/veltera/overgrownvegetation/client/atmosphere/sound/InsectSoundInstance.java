/*
 * Plays one insect voice as an ambient sound whose samples are synthesized on each read, not
 * loaded from a file. The constructor copies the voice's kind, volume and position into the
 * instance. m_6775_ builds a Sound entry for the same location, and getStream hands the engine a
 * Stream that renders 100 ms blocks from the voice's cricket or call. The voice object is shared
 * state: each tick reads its removed flag and volume, and each stream read reads its cricket,
 * singing flag and call.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;

/**
 * One insect voice as an ambient {@link net.minecraft.client.resources.sounds.SoundInstance}, placed
 * at the voice's position and streamed live from its synth.
 *
 * <p>Crickets loop until the voice is removed; single calls end when their call is done.
 */
@OnlyIn(Dist.CLIENT)
final class InsectSoundInstance extends AbstractTickableSoundInstance {

    private final ForestInsectSound.Voice voice;

    /** Set once the sound engine has asked for the stream. */
    volatile boolean started;

    InsectSoundInstance(ForestInsectSound.Voice voice) {
        // The event location is the voice's kind under the mod namespace; m_6775_ rebuilds the
        // same location for its Sound entry.
        super(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", voice.kind)),
                SoundSource.AMBIENT, SoundInstance.m_235150_());
        this.voice = voice;
        this.f_119578_ = voice.cricket != null;   // crickets loop, single calls play once
        this.f_119579_ = 0;
        this.f_119573_ = voice.volume;
        this.f_119582_ = false;                   // placed in the world, not at the listener
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119575_ = voice.x;
        this.f_119576_ = voice.y;
        this.f_119577_ = voice.z;
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", this.voice.kind);
        // The Sound is created on demand with the voice's own range, so no entry has to be
        // declared for the kind.
        this.f_119570_ = new Sound(loc.toString(), ConstantFloat.m_146458_(1.0f), ConstantFloat.m_146458_(1.0f),
                1, Sound.Type.FILE, true, false, this.voice.range);
        return new WeighedSoundEvents(loc, null);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
        // The flag is set before the stream exists, so it marks the engine's request rather than
        // actual playback.
        this.started = true;
        return CompletableFuture.completedFuture(new Stream(this.voice));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // A removed voice stops its sound.
        if (this.voice.removed) {
            // The return skips the volume copy below for a voice that is already removed.
            this.m_119609_();
            return;
        }
        // Follow the voice's current volume.
        this.f_119573_ = this.voice.volume;
    }

    private static final class Stream implements AudioStream {
        /**
         * 4410 frames at 44100 Hz is 0.1 s, so every read yields 8820 bytes whatever size is asked
         * for.
         */
        private static final int FRAMES = 4410;   // 100 ms
        private final ForestInsectSound.Voice voice;
        private final AudioFormat format = new AudioFormat(44100.0f, 16, 1, true, false);
        private final float[] scratch = new float[FRAMES];

        Stream(ForestInsectSound.Voice voice) {
            this.voice = voice;
        }

        @Override public AudioFormat m_6206_() {
            return this.format;
        }

        @Override public ByteBuffer m_7118_(int size) {
            // Zeroing first means any frames a synth leaves untouched come out silent.
            Arrays.fill(this.scratch, 0.0f);
            if (this.voice.cricket != null) {
                // The singing flag is pushed into the cricket on every read, so a change is heard
                // from the next 100 ms block on.
                this.voice.cricket.setSinging(this.voice.singing);
                this.voice.cricket.render(this.scratch, 0, FRAMES, 1.0);
            } else if (this.voice.call.done()) {
                // done() is checked before rendering, so the last rendered block is still returned
                // and only the following read gets null.
                return null;   // the call has finished
            } else {
                this.voice.call.render(this.scratch, 0, FRAMES, 1.0);
            }

            ByteBuffer buffer = BufferUtils.createByteBuffer(FRAMES * 2);
            for (float s : this.scratch) {
                // Samples are clamped to [-1, 1] and scaled: 0.5 gives round(16383.5) = 16384,
                // while 1.7 clamps to 32767.
                buffer.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767f));
            }
            // The flip leaves position 0 and limit 8820, so the reader sees exactly the written
            // samples.
            buffer.flip();
            return buffer;
        }

        /**
         * Nothing to release: the stream holds only the voice, its format and the scratch array.
         */
        @Override public void close() {
        }
    }
}
