/*
 * A looping ambient sound instance that plays forest water from a WaterSynth stream instead of a
 * sound file. Each tick it copies gain and position from ForestWaterSound, or stops itself when
 * ForestWaterSound says so. Every stream it opens gets a new seed, so each restart sounds
 * different.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.nio.ByteBuffer;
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

/** 森の水音（ForestWaterSound）を合成ストリームで鳴らすサウンドインスタンス。 */
@OnlyIn(Dist.CLIENT)
final class WaterSoundInstance extends AbstractTickableSoundInstance {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "forest_water");
    /**
     * A counter shared by all instances. Each new stream takes the next value.
     */
    private static int seeds = 1;

    WaterSoundInstance() {
        super(SoundEvent.m_262824_(ID), SoundSource.AMBIENT,
                SoundInstance.m_235150_());
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0;
        this.f_119582_ = false;
        // No distance attenuation, though the position is still kept in step with
        // ForestWaterSound.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119575_ = ForestWaterSound.x();
        this.f_119576_ = ForestWaterSound.y();
        this.f_119577_ = ForestWaterSound.z();
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager soundManager) {
        // 実ファイルは使わず、ストリームを返すための仮のSoundを設定する
        this.f_119570_ = new Sound(ID.toString(), ConstantFloat.m_146458_(1), ConstantFloat.m_146458_(1), 1,
                Sound.Type.FILE, true, false, 16);
        // The placeholder Sound set above is what the engine uses. It then asks getStream for
        // audio.
        return new WeighedSoundEvents(ID, null);
    }

    /**
     * Seeds step by 7919: the first stream gets 0x3A7E_0000 + 7919, the second + 15838. The synth
     * is built at once on the calling thread.
     */
    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary bufferSource, Sound sound, boolean looping) {
        // ストリームごとに異なるシードで合成する
        return CompletableFuture.completedFuture(new Stream(0x3A7E_0000 + seeds++ * 7919));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // The return skips the gain and position updates once the instance is stopping.
        if (ForestWaterSound.shouldStop(this)) {
            m_119609_();
            return;
        }
        this.f_119573_ = ForestWaterSound.gain();
        this.f_119575_ = ForestWaterSound.x();
        this.f_119576_ = ForestWaterSound.y();
        this.f_119577_ = ForestWaterSound.z();
    }

    /** WaterSynth の出力を 16bit モノラル PCM で返すストリーム。 */
    private static final class Stream implements AudioStream {
        /** 1回の読み出しで合成するフレーム数（0.15秒 * 44100） */
        private static final int FRAMES = 6615;

        private final WaterSynth synth;
        /**
         * 44.1 kHz, 16-bit, mono, signed, little-endian.
         */
        private final AudioFormat format = new AudioFormat(44100.0F, 16, 1, true, false);
        private final float[] scratch = new float[FRAMES];

        Stream(int seed) {
            this.synth = new WaterSynth(seed);
        }

        @Override
        public AudioFormat m_6206_() {
            return format;
        }

        @Override
        public ByteBuffer m_7118_(int size) {
            // Ignores the requested size and always returns 6615 frames (13230 bytes). Reading
            // flow on each call lets flow changes take effect per 0.15 s chunk.
            synth.render(scratch, 0, FRAMES, ForestWaterSound.flow, 1);
            // BufferUtils returns a direct buffer in native byte order, which putShort follows.
            ByteBuffer bytes = BufferUtils.createByteBuffer(FRAMES * 2);
            for (float v : scratch) {
                bytes.putShort((short) Math.round(Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE));
            }
            // Flip so the reader starts at 0 with the limit at the bytes written.
            bytes.flip();
            return bytes;
        }

        @Override
        public void close() {
            // 解放するものはない
        }
    }
}
