/*
 * Adapts WindSynth to a pull-based 16-bit PCM stream: each read renders a fixed 150 ms of audio in
 * 64-frame blocks, feeding the synth the wind values that ForestWindSound.window() gives for each
 * block's time, then converts them to little-endian signed shorts. The synth, its scratch buffer
 * and the read counter persist across reads, so consecutive buffers continue one sound.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;

@OnlyIn(Dist.CLIENT)
final class WindAudioStream implements AudioStream {

    // 1 回の読み出しで返す長さ（ミリ秒）
    static final int BUFFER_MS = 150;
    /**
     * 6615 frames per read; maxBytes is not consulted, so every read returns this much.
     */
    private static final int BUFFER_FRAMES = 44100 * BUFFER_MS / 1000;
    private static final double BUFFER_SECONDS = BUFFER_MS / 1000.0;

    private final boolean far;
    private final WindSynth synth;
    private final AudioFormat format;
    private final float[] scratch;
    private int reads;
    private long lastLog;

    /** システムプロパティ {@code ov.devbridge} が true なら 200 回ごとに読み出しログを出す */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    WindAudioStream(boolean far, int seed) {
        this.far = far;
        this.synth = new WindSynth(!far, far, seed);
        this.format = new AudioFormat(44100.0F, 16, synth.channels(), true, false);
        this.scratch = new float[BUFFER_FRAMES * synth.channels()];
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    // 窓の先読み位置は最大 3 バッファ分。ブロックごとにその時刻の風の値で合成する
    @Override
    public ByteBuffer m_7118_(int maxBytes) {
        // The look-ahead grows 0, 0.15, 0.3, then stays at 0.45 s from the fourth read on.
        double start = Math.min(reads, 3) * BUFFER_SECONDS;
        reads++;
        ForestWindSound.Window w = ForestWindSound.window();
        int channels = synth.channels();
        for (int done = 0; done < BUFFER_FRAMES; done += 64) {
            int block = Math.min(64, BUFFER_FRAMES - done);
            // t samples the window at the block midpoint, e.g. fifth read, done 128: 0.45 +
            // 160/44100 ≈ 0.4536 s.
            double t = start + (done + block * 0.5) / 44100.0;
            // scratch is frame-interleaved, so a block starts at done × channels.
            synth.render(scratch, done * channels, block, w.w(far, t), w.level(far, t));
        }
        ByteBuffer pcm = BufferUtils.createByteBuffer(scratch.length * Short.BYTES);
        for (float v : scratch) {
            pcm.putShort((short) Math.round(Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE));
        }
        // flip readies the buffer for reading from position 0.
        pcm.flip();
        if (DEV_LOG && reads % 200 == 0) {
            long now = System.nanoTime();
            OvergrownVegetation.LOGGER.info("WindAudioStream {} 読んだ回数 {}・直近 200 回 {} 秒",
                    far ? "遠く" : "まわり", reads, lastLog == 0 ? "-" : String.format("%.1f", (now - lastLog) / 1e9));
            lastLog = now;
        }
        return pcm;
    }

    @Override
    public void close() {
    }
}
