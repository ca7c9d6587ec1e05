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
 * A long looping bed streamed from a {@link Source}. It starts silent and takes its volume
 * from the source every tick; unless played at the listener it follows the source's position.
 */
@OnlyIn(Dist.CLIENT)
final class LoopSoundInstance extends AbstractTickableSoundInstance {

    /**
     * Volume, stop and position are read on the tick; render is called on each stream read.
     */
    interface Source {
        /** Volume to play at, read every tick. */
        float volume();

        /** Whether the sound should stop. */
        boolean shouldStop(LoopSoundInstance sound);

        /** Fill {@code buffer}'s first {@code frames} mono samples; leftover space is left silent. */
        void render(float[] buffer, int frames);

        /**
         * Read at construction and on every tick, unless the sound plays at the listener.
         */
        double x();

        double y();

        double z();
    }

    private final Source source;
    private final ResourceLocation id;

    /** Set once the sound engine has asked for the stream. */
    volatile boolean streaming;

    /**
     * @param relative {@code true} to play at the listener instead of at the source's position.
     */
    LoopSoundInstance(String name, Source source, boolean relative) {
        super(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", name)),
                SoundSource.AMBIENT, SoundInstance.m_235150_());
        this.id = ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", name);
        this.source = source;
        this.f_119578_ = true;   // loops
        this.f_119579_ = 0;
        this.f_119573_ = 0.0f;   // starts silent
        this.f_119582_ = relative;
        // No distance falloff, so loudness comes only from the source's volume.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        if (!relative) {
            this.f_119575_ = source.x();
            this.f_119576_ = source.y();
            this.f_119577_ = source.z();
        }
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        // Streamed, not preloaded, so the engine asks getStream for audio; the id only names the
        // event.
        this.f_119570_ = new Sound(this.id.toString(), ConstantFloat.m_146458_(1.0f), ConstantFloat.m_146458_(1.0f),
                1, Sound.Type.FILE, true, false, 16);
        return new WeighedSoundEvents(this.id, null);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
        // Volatile, so a thread other than the one that sets it sees the change.
        this.streaming = true;
        return CompletableFuture.completedFuture(new Stream(this.source));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // Stop is checked first, and a stopping sound keeps its last volume and position.
        if (this.source.shouldStop(this)) {
            this.m_119609_();
            return;
        }
        this.f_119573_ = this.source.volume();
        if (!this.f_119582_) {
            // Follow the source unless played at the listener.
            this.f_119575_ = this.source.x();
            this.f_119576_ = this.source.y();
            this.f_119577_ = this.source.z();
        }
    }

    private static final class Stream implements AudioStream {
        /** 150 ms per read. */
        private static final int FRAMES = 6615;
        private final Source source;
        private final AudioFormat format = new AudioFormat(44100.0f, 16, 1, true, false);
        private final float[] scratch = new float[FRAMES];

        Stream(Source source) {
            this.source = source;
        }

        @Override public AudioFormat m_6206_() {
            return this.format;
        }

        /**
         * Always FRAMES samples per read, whatever size is asked: 6615 × 2 = 13230 bytes.
         */
        @Override public ByteBuffer m_7118_(int size) {
            // Cleared on each read, which is what lets render leave unused frames silent.
            Arrays.fill(this.scratch, 0.0f);
            this.source.render(this.scratch, FRAMES);
            ByteBuffer buffer = BufferUtils.createByteBuffer(FRAMES * 2);
            for (float s : this.scratch) {
                // Clamped before scaling so a loud sample clips at ±32767 instead of wrapping when
                // cast to short.
                buffer.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767f));
            }
            buffer.flip();
            return buffer;
        }

        @Override public void close() {
        }
    }
}
