/*
 * Wraps a 16-bit signed PCM stream so that it plays as processed mono. open reads about four
 * seconds ahead, averages the channels into floats, and passes them to shape. shape prepares the
 * VoiceCrusher, runs it once over the whole block and picks one gain. The processed look-ahead is
 * stored as mono PCM in pending, and m_7118_ hands it out first. After that, m_7118_ reads,
 * averages, processes and scales each further inner chunk with that same gain, so loudness does
 * not jump at the seam. readMono, toPcm and shape are also used by CrushedVoiceCache to build
 * whole sounds.
 */
package com.veltera.overgrownvegetation.client.voice;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;

/**
 * 声を加工しながら流す流れ。
 *
 * <p>先頭を先読みして加工し、その結果から倍率を決める。先読みした分は加工済みのバッファーから渡し、
 * その後は元の流れを読みながら同じ倍率で加工する。
 *
 * @see CrushedVoiceCache
 */
@OnlyIn(Dist.CLIENT)
public final class CrushedAudioStream implements AudioStream {
    /** 加工の倍率を決めるために先読みする秒数。 */
    static final double LOOKAHEAD_SECONDS = 4.0;
    /** 加工した後の最大振幅。 */
    private static final float MAX_PEAK = 0.98F;

    /** 加工の動作確認ログを出すか({@code -Dov.devbridge=true})。 */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    private final AudioStream inner;
    private final AudioFormat format;
    /** 元の流れのチャンネル数。読み取りをこれで合わせる。 */
    private final int innerChannels;
    private final VoiceCrusher crusher;
    private final float gain;
    /**
     * Processed look-ahead PCM still waiting to be returned; it is set to null once drained, and
     * from then on reads go to inner.
     */
    private ByteBuffer pending;
    /**
     * True once inner gave null or an empty chunk. After pending is drained, every read then
     * returns an empty buffer without touching inner.
     */
    private boolean ended;
    /**
     * Once set, later chunks skip the crusher and are written at gain 1.
     */
    private boolean failed;

    private CrushedAudioStream(AudioStream inner, AudioFormat format, VoiceCrusher crusher,
                               float[] samples, int count, boolean ended, String soundName) {
        this.inner = inner;
        // Taken from the source format before format is replaced by the mono one, because reads
        // from inner must still be sized and averaged by the real channel count.
        this.innerChannels = format.getChannels();
        // 出力は常にモノラル
        this.format = new AudioFormat(format.getSampleRate(), 16, 1, true, false);
        this.crusher = crusher;
        this.ended = ended;
        // Measured before shape, because shape changes samples in place; it is only used for the
        // dev log.
        float peak = peak(samples, count);
        float shaped = 1.0F;
        try {
            shaped = shape(samples, count, format.getSampleRate(), crusher, ended);
        } catch (RuntimeException error) {
            // 加工に失敗したら、以後は加工なしで鳴らす
            OvergrownVegetation.LOGGER.warn("声の加工に失敗した({}): {}", soundName, error.toString());
            failed = true;
        }
        // If shape threw, shaped is still 1.0, so gain is 1 for the rest of the stream.
        this.gain = shaped;
        this.pending = toPcm(samples, count, failed ? 1.0F : shaped);
        if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CrushedAudioStream {} 版 {}: 元 {} Hz {} ch・先読み {} フレーム({} 秒)・末尾まで{}・山 {} → 倍率 {}",
                soundName, crusher.mode(), (int) format.getSampleRate(), innerChannels, count,
                String.format("%.2f", count / format.getSampleRate()),
                ended ? "届いた" : "届かない",
                String.format("%.3f", peak), String.format("%.3f", shaped));
        }
    }

    /**
     * 流れを開いて先に {@link #LOOKAHEAD_SECONDS} ぶん中身を読み、加工してから返す。
     * 16ビット PCM 以外は加工せず元の流れを返す。
     */
    public static AudioStream open(AudioStream inner, VoiceCrusher crusher, String soundName) throws IOException {
        AudioFormat format = inner.m_6206_();
        // Anything else is passed through untouched; requiring at least one channel also keeps the
        // frame divisions below from dividing by zero.
        if (format.getSampleSizeInBits() != 16 || format.getChannels() < 1
                || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            OvergrownVegetation.LOGGER.warn("声の加工: 16 ビット PCM でないので素のまま流す({}: {})", soundName, format);
            return inner;
        }
        int channels = format.getChannels();
        // For example, 44100 Hz gives 176400 frames to read ahead.
        int wanted = (int) (format.getSampleRate() * LOOKAHEAD_SECONDS);
        // Each request asks for one second of source audio; 44100 Hz stereo gives 44100 * 2 * 2 =
        // 176400 bytes.
        int chunkBytes = (int) format.getSampleRate() * 2 * channels;
        // Starts at one second of mono frames, and at least 1, so that doubling always grows the
        // array.
        float[] samples = new float[Math.max(1, (int) format.getSampleRate())];
        int count = 0;
        boolean ended = false;
        // Whole chunks are kept, so count can overshoot wanted by up to one chunk.
        while (count < wanted) {
            ByteBuffer chunk = inner.m_7118_(chunkBytes);
            // A null or empty chunk means the source has ended. That flag lets shape fade the
            // tail, because the whole sound is then in the buffer.
            if (chunk == null || !chunk.hasRemaining()) {
                ended = true;
                break;
            }
            int frames = chunk.remaining() / (2 * channels);
            // Grows to double the size, or to exactly what this chunk needs if that is larger.
            if (count + frames > samples.length) {
                samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + frames));
            }
            readMono(chunk, channels, samples, count, frames);
            count += frames;
        }
        return new CrushedAudioStream(inner, format, crusher, samples, count, ended, soundName);
    }

    @Override
    public AudioFormat m_6206_() {
        return this.format;
    }

    @Override
    public ByteBuffer m_7118_(int bytes) throws IOException {
        if (this.pending != null) {
            // Rounds the request down to an even byte count so that no 16-bit sample is split, and
            // asks for at least one sample; for example, 4097 becomes 4096 and 0 becomes 2.
            ByteBuffer out = slice(this.pending, Math.max(2, bytes & ~1));
            if (!this.pending.hasRemaining()) {
                this.pending = null;
            }
            return out;
        }
        if (this.ended) {
            return BufferUtils.createByteBuffer(0);
        }
        // The output is mono, so the same number of output bytes needs bytes * channels from the
        // source. For example, a request for 4096 bytes from stereo asks inner for 8192 bytes,
        // which is 2048 frames, giving 4096 mono bytes.
        ByteBuffer chunk = this.inner.m_7118_(Math.max(2, bytes) * this.innerChannels);
        if (chunk == null || !chunk.hasRemaining()) {
            this.ended = true;
            return BufferUtils.createByteBuffer(0);
        }
        int count = chunk.remaining() / (2 * this.innerChannels);
        float[] samples = new float[count];
        readMono(chunk, this.innerChannels, samples, 0, count);
        if (!this.failed) {
            try {
                this.crusher.process(samples, 0, count);
            } catch (RuntimeException error) {
                OvergrownVegetation.LOGGER.warn("声の加工に失敗した(続き): {}", error.toString());
                this.failed = true;
            }
        }
        return toPcm(samples, count, this.failed ? 1.0F : this.gain);
    }

    @Override
    public void close() throws IOException {
        this.inner.close();
    }

    /**
     * 加工の本体。
     *
     * <ol>
     *   <li>元の最大振幅を測り、加工を準備する</li>
     *   <li>一度に通して加工する</li>
     *   <li>最大振幅が元以下かつ {@link #MAX_PEAK} 以下になる倍率を決め、端をフェードする</li>
     * </ol>
     *
     * @return PCM を作るときに掛ける倍率
     */
    static float shape(float[] samples, int count, float sampleRate, VoiceCrusher crusher, boolean endIncluded) {
        // The input peak is taken before processing, so the gain can hold the output no louder
        // than the original.
        float inputPeak = peak(samples, count);
        crusher.prepare(samples, count, endIncluded);
        crusher.process(samples, 0, count);
        // Mode 0 still goes through prepare and process; only the gain and the fades are skipped.
        if (crusher.mode() == 0) {
            // 版 0 は倍率を変えず、端もフェードしない
            return 1.0F;
        }
        float gain = 1.0F;
        float peak = peak(samples, count);
        // Output that is silent or nearly silent keeps gain 1 and avoids dividing by zero.
        if (peak > 1e-6F) {
            // For example, an input peak of 0.5 and a processed peak of 2.0 give min(0.25, 0.49) =
            // 0.25; an input peak of 0.9 and a processed peak of 0.6 give min(1.5, 1.633) = 1.5.
            gain = Math.min(inputPeak / peak, MAX_PEAK / peak);
        }
        fade(samples, count, sampleRate, endIncluded);
        return gain;
    }

    // ===== 読み取り・書き出しの道具(CrushedVoiceCache と共用) =====

    /** 符号付き16ビットのバイト列をモノラルの [-1, 1] に読み取る(チャンネルは平均)。 */
    static void readMono(ByteBuffer chunk, int channels, float[] out, int offset, int frames) {
        for (int f = 0; f < frames; f++) {
            float sum = 0.0F;
            for (int c = 0; c < channels; c++) {
                // Dividing by 32768 maps -32768 to exactly -1. A stereo frame of 16384 and -16384
                // averages to 0.
                sum += chunk.getShort() / 32768.0F;
            }
            out[offset + f] = sum / channels;
        }
    }

    /** [-1, 1] のモノラルに倍率をかけ、[-1, 1] に収めて符号付き16ビットのバッファーにする。 */
    static ByteBuffer toPcm(float[] monoSamples, int count, float gain) {
        ByteBuffer out = BufferUtils.createByteBuffer(count * 2);
        for (int i = 0; i < count; i++) {
            // Clamped after the gain is applied, so a gain above 1 cannot wrap the short. Both 1.0
            // and anything louder become 32767.
            float value = Math.max(-1.0F, Math.min(1.0F, monoSamples[i] * gain));
            out.putShort((short) Math.round(value * 32767.0F));
        }
        // flip sets position 0 and limit count * 2, ready to be read.
        out.flip();
        return out;
    }

    /** buffer の残りから count バイト ぶんを新しいバッファーへ切り出す(position は進める)。 */
    private static ByteBuffer slice(ByteBuffer buffer, int count) {
        int n = Math.min(count, buffer.remaining());
        ByteBuffer out = BufferUtils.createByteBuffer(n);
        // put reads from a duplicate, so the source position does not move during the copy; it is
        // then advanced by exactly n.
        ByteBuffer view = buffer.duplicate();
        view.limit(view.position() + n);
        out.put(view);
        out.flip();
        buffer.position(buffer.position() + n);
        return out;
    }

    private static float peak(float[] samples, int count) {
        float peak = 0.0F;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    /**
     * クリック防止。先頭は 3ms の半cosでフェードインする。
     * 末尾まで読めているときだけ、末尾を 30ms の半cosでフェードアウトして無音にする。
     */
    private static void fade(float[] samples, int count, float sampleRate, boolean endIncluded) {
        // At 48000 Hz this gives headN = 144 and tailN = 1440 samples. Both are capped by count,
        // and with count 0 neither loop runs, so there is no division by zero.
        int headN = Math.min(count, (int) (0.003 * sampleRate));
        int tailN = Math.min(count, (int) (0.030 * sampleRate));
        for (int i = 0; i < headN; i++) {
            // The factor rises from 0 at i = 0 and reaches 0.5 halfway through the ramp.
            samples[i] *= (float) (0.5 - 0.5 * Math.cos(Math.PI * i / headN));
        }
        if (endIncluded) {
            for (int i = 0; i < tailN; i++) {
                // Walks backwards from the last sample, which gets a factor of 0, so the sound
                // ends in silence.
                samples[count - 1 - i] *= (float) (0.5 - 0.5 * Math.cos(Math.PI * i / tailN));
            }
        }
    }
}
