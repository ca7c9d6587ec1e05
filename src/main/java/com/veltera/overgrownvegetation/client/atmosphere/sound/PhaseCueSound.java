/*
 * Plays two one-shot cues, a rumble and a rustle, whose audio is synthesized as the engine reads
 * it. rumble and rustle hand an Instance to the sound manager. When the engine asks that Instance
 * for a stream, it builds a Stream seeded from a shared static counter. The Stream renders 150 ms
 * blocks, either from PhaseCueSynth.Rumble or from a WindSynth shaped by
 * PhaseCueSynth.rustleEnvelope. It returns empty buffers once the frames rendered reach the cue's
 * length.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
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

import org.lwjgl.BufferUtils;

/**
 * The two phase cues, synthesized live in mono and streamed: a rumble at the listener and a
 * leaf rustle at a given position.
 */
public final class PhaseCueSound {

    /**
     * Each id serves as both the sound event and the name of the Sound entry built in m_6775_.
     */
    private static final ResourceLocation RUMBLE_ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "phase_cue_rumble");
    private static final ResourceLocation RUSTLE_ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "phase_cue_rustle");
    private static final int RATE = 44100;
    /**
     * 6615 frames at 44100 Hz is 0.15 s.
     */
    private static final int BUFFER_FRAMES = 6615; // 150 ms per read

    private PhaseCueSound() {
    }

    /** Plays the low rumble at the listener. */
    public static void rumble(float volume) {
        // Any volume not above zero, NaN included, plays nothing.
        if (volume > 0.0f) Minecraft.m_91087_().m_91106_().m_120367_(new Instance(true, volume, 0, 0, 0));
    }

    /** Plays the leaf rustle at the given position. */
    public static void rustle(float volume, double x, double y, double z) {
        if (volume > 0.0f) Minecraft.m_91087_().m_91106_().m_120367_(new Instance(false, volume, x, y, z));
    }

    /**
     * The counter is shared by every cue; each getStream uses its current value and then
     * increments it.
     */
    private static int seeds = 1;

    /** Streams one cue, rendered block by block. */
    private static final class Stream implements AudioStream {
        private final boolean rumble;
        private final PhaseCueSynth.Rumble low;
        private final WindSynth wind;
        private final AudioFormat format = new AudioFormat(PhaseCueSynth.RATE, 16, 1, true, false);
        private final float[] scratch = new float[BUFFER_FRAMES];
        /**
         * Frames handed out so far, compared against the cue's length to end the stream.
         */
        private long frame;

        Stream(boolean rumble, int seed) {
            this.rumble = rumble;
            // Only the synth for this cue's kind is built; the other field stays null.
            this.low = rumble ? new PhaseCueSynth.Rumble(seed) : null;
            this.wind = rumble ? null : new WindSynth(false, true, seed);
        }

        @Override public AudioFormat m_6206_() {
            return this.format;
        }

        @Override public ByteBuffer m_7118_(int size) {
            final double length = this.rumble ? PhaseCueSynth.RUMBLE_SECONDS : PhaseCueSynth.RUSTLE_SECONDS;
            // The rumble's 264600 frames take exactly 40 reads. The rustle's 286650 frames need 44
            // reads, and the last one runs past 6.5 s, where the envelope is zero.
            if (this.frame >= (long) (length * PhaseCueSynth.RATE)) return BufferUtils.createByteBuffer(0); // past the end
            if (this.rumble) {
                // Rumble keeps its own frame count and applies its envelope itself, so no shaping
                // happens here.
                this.low.render(this.scratch, 0, BUFFER_FRAMES);
            } else {
                // The wind renders in 64-frame blocks, its level and strength following the
                // rustle envelope.
                for (int offset = 0; offset < BUFFER_FRAMES; offset += 64) {
                    // 6615 = 103 × 64 + 23, so the last block of each read is 23 frames.
                    int block = Math.min(64, BUFFER_FRAMES - offset);
                    // Time is taken at the block's midpoint: the first block gives (0 + 0 + 32) /
                    // 44100, about 0.73 ms.
                    double t = (this.frame + offset + block * 0.5) / PhaseCueSynth.RATE;
                    double envelope = PhaseCueSynth.rustleEnvelope(t);
                    // The fourth argument runs from 0.55 at a silent envelope to 1.0 at full
                    // envelope; the fifth is the envelope itself.
                    this.wind.render(this.scratch, offset, block, 0.55 + 0.45 * envelope, envelope);
                }
            }
            // The count advances after rendering, so the next read's envelope times continue from
            // here.
            this.frame += BUFFER_FRAMES;
            // The buffer is 13230 bytes, two per mono sample.
            ByteBuffer buffer = BufferUtils.createByteBuffer(this.scratch.length * 2);
            for (float s : this.scratch) {
                // Samples are clamped to [-1, 1] before scaling, so a value of 1.3 becomes 32767.
                buffer.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767f));
            }
            buffer.flip();
            return buffer;
        }

        /**
         * There is nothing to release; the stream holds only synth state and arrays.
         */
        @Override public void close() {
        }
    }

    /** One cue as a sound instance that hands out its own stream. */
    private static final class Instance extends AbstractSoundInstance {
        private final ResourceLocation id;
        private final boolean rumble;

        Instance(boolean rumble, float volume, double x, double y, double z) {
            super(SoundEvent.m_262824_(rumble ? RUMBLE_ID : RUSTLE_ID), SoundSource.AMBIENT,
                    SoundInstance.m_235150_());
            this.rumble = rumble;
            this.id = rumble ? RUMBLE_ID : RUSTLE_ID;
            // The cue plays once, and its stream ends by returning empty buffers.
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119573_ = volume;
            this.f_119582_ = rumble; // the rumble plays at the listener, the rustle at its position
            this.f_119575_ = x;
            this.f_119576_ = y;
            this.f_119577_ = z;
            // No distance attenuation applies to either cue.
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager soundManager) {
            this.f_119570_ = new Sound(this.id.toString(), ConstantFloat.m_146458_(1.0f), ConstantFloat.m_146458_(1.0f),
                    1, Sound.Type.FILE, true, false, 16);
            return new WeighedSoundEvents(this.id, null);
        }

        /**
         * The first cue gets 1013904242 + 1 × 7919 = 1013912161, and later cues add 7919 each; the
         * int sum wraps on overflow.
         */
        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
            // Each cue gets a fresh seed.
            return CompletableFuture.completedFuture(
                    new Stream(this.rumble, 1013904242 + PhaseCueSound.seeds++ * 7919));
        }
    }
}
