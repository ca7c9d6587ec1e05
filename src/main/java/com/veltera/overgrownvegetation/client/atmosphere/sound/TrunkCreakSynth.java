/*
 * Prerenders one tree-trunk creak into a float buffer from a seed and a push value clamped to
 * 0..1. build takes every random value from a single Rng in a fixed order, so the same seed and
 * push always give the same sound, and adding or moving a draw changes everything after it. The
 * note events and the fiber bursts write audio into out and their strength into exciteEnv, and the
 * low rumble pass then reads exciteEnv, so it has to run after them. main renders four seed/push
 * pairs through all and write to 16-bit WAV files for listening.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 幹のきしみ音を事前に合成する。
 *
 * push（0〜1）が大きいほど音は長くなり、発声の間隔が詰まり、音程は下がる。
 *
 * 合成の内容:
 *  1. 木のクリックに倍音列の共鳴を続けた発声を、周期的なうねりに合わせて並べる
 *  2. うねりの山ごとに 1600Hz と 3000Hz 付近の帯域ノイズのバーストを確率的に足す
 *  3. 発声の強さに追従する低域のうなりを足す
 *
 * 最後にローパスと弱い残響を掛けて正規化する。
 */
public final class TrunkCreakSynth extends InsectSynth.Prerendered {
    private static final int SAMPLE_RATE = 44100;
    private static final double TWO_PI = Math.PI * 2.0;

    private final int seed;
    private final double push;

    public TrunkCreakSynth(int seed, double push) {
        this.seed = seed;
        // Every formula below assumes push in 0..1. For example, 1.5 becomes 1.0 and -0.2 becomes
        // 0.0.
        this.push = Math.max(0.0, Math.min(1.0, push));
    }

    @Override
    float[] build() {
        InsectSynth.Rng rng = new InsectSynth.Rng(seed);
        // Gives 1.5 s at push 0 with a zero draw, and just under 4 s at push 1 with a draw near 1.
        double duration = 1.5 + 1.5 * push + 1.0 * rng.next01();

        // 軋みのうねり: 周期1〜3秒
        double fluctPeriod = 1.0 + 2.0 * rng.next01();
        // The vocalization odds and the fiber-burst timing both read this swell phase, so bursts
        // line up with the loudest creaks.
        double fluctPhase = rng.next01() * TWO_PI;

        // 末尾に1.2秒ぶんの余白を取る
        int total = (int) (duration * SAMPLE_RATE) + 52920;
        // exciteEnv has the same length as out and collects per-sample excitation for the rumble
        // pass. The loops stop writing at total, so a late event is cut rather than overflowing.
        double[] out = new double[total];
        double[] exciteEnv = new double[total];

        // 軋みの発声: うねりが高いほど鳴りやすく、大きい
        double vibFreq = 420.0 - 110.0 * push + 60.0 * rng.nextSigned();
        // Creaks per second range from 2 + 4*0.3*0.7 = 2.84 (push 0, zero draw) up to 6 (push 1,
        // draw 1). vibFreq above falls by 110 Hz as push goes to 1.
        double baseRate = 2.0 + 4.0 * (0.3 + 0.7 * push) * (0.7 + 0.3 * rng.next01());
        double gap = 0.05 + 0.15 * rng.next01();

        // Each step is the base period times 0.55..1.45. At baseRate 4 that is 0.1375..0.3625 s.
        // No creak starts in the last 0.1 s.
        for (double start = gap; start < duration - 0.1; start += (1.0 / baseRate) * (0.55 + 0.9 * rng.next01())) {
            double fluct = 0.5 + 0.5 * Math.sin(TWO_PI * start / fluctPeriod + fluctPhase);
            // A creak is kept with probability 0.3 + 0.7*fluct: 30% at a swell trough and almost
            // always at a crest.
            if (rng.next01() >= 0.3 + 0.7 * fluct) {
                continue;
            }
            double head = InsectSynth.envAD(start / duration, 0.15, 0.2);
            double amp = head * (0.55 + 0.45 * fluct) * (0.75 + 0.25 * rng.next01());
            // 発声ごとに音程を上下どちらかへずらす
            double leap = 0.1 + 0.1 * rng.next01();
            // With vibFreq 400 and leap 0.15, this creak sounds at 340 or 460 Hz with equal odds.
            double vib = vibFreq * (1.0 + (rng.next01() < 0.5 ? -leap : leap));
            // Each creak lasts 0.08..0.2 s.
            note(out, exciteEnv, (int) (start * SAMPLE_RATE), 0.08 + 0.12 * rng.next01(), vib, amp, rng);
        }

        // うねりの山ごとに高域ノイズのバーストを確率的に足す
        InsectSynth.Band fiberLo = new InsectSynth.Band(1600.0, 1.2);
        InsectSynth.Band fiberHi = new InsectSynth.Band(3000.0, 1.5);
        double fiberPeriod = fluctPeriod;
        // Solves 2π*start/period + phase = π/2 for the first sine crest. With period 2 s and phase
        // 0 that gives 0.5 s, then 2.5 s and so on. When phase is above π/2 the offset is
        // negative, and the start < 0.1 check below skips it.
        double fiberOffset = (Math.PI / 2.0 - fluctPhase) / TWO_PI * fiberPeriod;
        for (double start = fiberOffset; start < duration; start += fiberPeriod) {
            // A burst plays on a crest with probability 0.35 at push 0, rising to 0.75 at push 1.
            if (start < 0.1 || rng.next01() > 0.35 + 0.4 * push) {
                continue;
            }
            double len = 0.3 + 0.7 * rng.next01();
            // Centres the burst on the crest by starting half its length earlier, clamped to the
            // buffer start.
            int index = (int) (Math.max(0.0, start - 0.5 * len) * SAMPLE_RATE);
            // end is a length in samples, not an index into out.
            int end = (int) (len * SAMPLE_RATE);
            double amp = 0.22 * (0.7 + 0.3 * rng.next01());
            for (int i = 0; i < end && index + i < total; i++) {
                double p = i / (double) end;
                // p*len is the elapsed seconds, so the sine is a 7 Hz tremolo whatever len is, and
                // it scales the envelope between 0.4 and 1.0.
                double env = InsectSynth.envAD(p, 0.3, 0.4) * (0.7 + 0.3 * Math.sin(14.0 * Math.PI * p * len));
                // One noise sample feeds both bands, so the two resonances share the same
                // excitation.
                double nz = rng.gauss() * 0.4;
                out[index + i] += amp * env * (fiberLo.band(nz) + 0.7 * fiberHi.band(nz));
                exciteEnv[index + i] += 0.3 * env;
            }
        }

        // push>0.6 では半分の確率でクリックの連打を足す
        if (push > 0.6 && rng.next01() < 0.5) {
            // The clatter starts between 0.3 s and 0.3 + (duration - 1) s.
            double start = 0.3 + Math.max(0.0, duration - 1.0) * rng.next01();
            double len = 0.2 + 1.2 * rng.next01();
            // Clicks come every 0.06..0.14 s and stop at start + len or at duration, whichever
            // comes first.
            for (double s = start; s < Math.min(duration, start + len); s += 0.1 * (0.6 + 0.8 * rng.next01())) {
                // These clicks do not add to exciteEnv, so they do not raise the rumble.
                click(out, (int) (s * SAMPLE_RATE), 0.45 * InsectSynth.envAD((s - start) / len, 0.2, 0.3), rng);
            }
        }

        // 発声の強さに追従する低域のうなりを足す
        InsectSynth.Band crumbleLo = new InsectSynth.Band(60.0, 2.0);
        InsectSynth.Band crumbleHi = new InsectSynth.Band(85.0, 2.5);
        double env = 0.0;
        // One-pole smoothing coefficient with a 0.25 s time constant, about 9.07e-5 per sample.
        double follow = 1.0 - Math.exp(-1.0 / (0.25 * SAMPLE_RATE));
        for (int i = 0; i < total; i++) {
            // Excitation is scaled by 4 and capped at 1, so any sum of 0.25 or more drives the
            // rumble fully.
            env += (Math.min(1.0, exciteEnv[i] * 4.0) - env) * follow;
            double nz = rng.gauss() * 0.3;
            out[i] += 0.12 * env * (crumbleLo.band(nz) + 0.7 * crumbleHi.band(nz));
        }

        // 二重のローパスで高域を丸める
        out = CaveWaterSynth.lowpass(out, 6000.0);
        // A second pass at the same cutoff steepens the roll-off beyond what one pass gives.
        out = CaveWaterSynth.lowpass(out, 6000.0);
        // 弱い残響を足す
        double[] dry = new double[total];
        // The reverb is fed only 12% of the signal, and its output is added back to the full-level
        // out.
        double dryAmp = 0.12;
        for (int i = 0; i < total; i++) {
            dry[i] = out[i] * dryAmp;
        }
        double[] wet = CaveWaterSynth.CaveReverb.render(dry, 0.6, 0.8, 0.5, 0.012);
        // The wet path is darkened further at 3000 Hz before mixing.
        wet = CaveWaterSynth.lowpass(wet, 3000.0);
        double[] mixed = new double[total];
        for (int i = 0; i < total; i++) {
            mixed[i] = out[i] + wet[i];
        }
        // Final fade and normalization. The result is what Prerendered plays.
        return CaveWaterSynth.normalize(CaveWaterSynth.fadeOut(mixed, 0.3), 0.5);
    }

    /** 1回の軋み: クリックに続けて倍音列の共鳴を合成する。 */
    private static void note(double[] out, double[] exciteEnv, int offset, double dur,
            double vibFreq, double amp, InsectSynth.Rng rng) {
        // The click comes first, at 35% of the creak's amplitude, and the harmonic resonance
        // starts at the same offset.
        click(out, offset, 0.35 * amp, rng);

        int length = (int) (dur * SAMPLE_RATE);
        // Keeps harmonics up to 4000 Hz. At 400 Hz that is 10 partials (400..4000 Hz), and there
        // is always at least 1.
        int partials = Math.max(1, (int) (4000.0 / vibFreq));
        double[] partAmp = new double[partials];
        double[] partPhase = new double[partials];
        double partTotal = 0.0;
        for (int p = 0; p < partials; p++) {
            double freq = vibFreq * (p + 1);
            // A bell curve in log frequency that peaks at 1 for 2200 Hz. At 4400 Hz it is
            // exp(-0.48/0.35), about 0.25.
            double bite = Math.exp(-Math.pow(Math.log(freq / 2200.0), 2.0) / 0.35);
            // Combines a 1/sqrt(n) roll-off, a 0.12..1.42 boost near 2200 Hz and a random 0.8..1.2
            // spread per partial.
            partAmp[p] = Math.pow(p + 1, -0.5) * (0.12 + 1.3 * bite) * (0.8 + 0.4 * rng.next01());
            partPhase[p] = rng.next01() * TWO_PI;
            // sum is divided by partTotal later, which keeps the harmonic mix within -1..1.
            partTotal += partAmp[p];
        }

        double lfoValue = 0.0;
        for (int i = 0; i < length && offset + i < out.length; i++) {
            double t = i / (double) SAMPLE_RATE;
            // 木クリックの直後に共鳴が乗り減衰（木の軋みの特徴）
            double env;
            // A 3 ms rise, about 132 samples.
            if (t < 0.003) {
                env = InsectSynth.smooth(t / 0.003);
            } else {
                // Decays from 1.0 toward 0.65 with a 20 ms time constant, then droops linearly to
                // 60% by the end of the creak.
                env = (0.65 + 0.35 * Math.exp(-(t - 0.003) / 0.02)) * (1.0 - 0.4 * t / dur);
            }
            // The last 25 ms fade to zero so the creak ends without a step.
            double release = dur - t < 0.025 ? InsectSynth.smooth((dur - t) / 0.025) : 1.0;
            env *= release;
            // 音程の揺らぎ（木の節で引っかかる感じ）
            lfoValue += (rng.nextSigned() * 0.003 - lfoValue) * 0.002;
            // Pitch starts 6% high and settles within a few 8 ms time constants, giving each creak
            // an onset chirp.
            double vib = vibFreq * (1.0 + 0.06 * Math.exp(-t / 0.008) + lfoValue);
            double sum = 0.0;
            for (int p = 0; p < partials; p++) {
                // Phase is accumulated per partial, so pitch changes never make the waveform jump.
                partPhase[p] += TWO_PI * vib * (p + 1) / SAMPLE_RATE;
                sum += partAmp[p] * Math.sin(partPhase[p]);
            }
            double value = env * amp * sum / partTotal;
            out[offset + i] += value * 0.9;
            // Feeds the rumble follower in build.
            exciteEnv[offset + i] += env * amp;
        }
    }

    /** 木のクリック: 約4msのノイズバーストを木帯域で鳴らす。 */
    private static void click(double[] out, int offset, double amp, InsectSynth.Rng rng) {
        // Each click gets its own centre frequency between 2400 and 4000 Hz.
        InsectSynth.Band woodBand = new InsectSynth.Band(2400.0 + 1600.0 * rng.next01(), 1.4);
        // 176 samples is about 4 ms at 44100 Hz.
        int length = 176;
        // The first 44 samples rise and the remaining 132 fall.
        int dipLen = length * 1 / 4;
        for (int i = 0; i < length && offset + i < out.length; i++) {
            double env = i < dipLen
                    ? InsectSynth.smooth(i / (double) dipLen)
                    : 1.0 - InsectSynth.smooth((i - dipLen) / (double) (length - dipLen));
            out[offset + i] += amp * env * woodBand.band(rng.gauss()) * 1.6;
        }
    }

    // ---- デバッグ用 WAV 出力 ----

    public static void main(String[] args) throws IOException {
        // Writes into the first argument's directory, or the current one, creating it if needed.
        File directory = new File(args.length > 0 ? args[0] : ".");
        directory.mkdirs();
        // Seeds and push values are fixed, so the files come out the same on every run.
        write(new File(directory, "trunk_creak_v2_weak_1.wav"), all(new TrunkCreakSynth(101, 0.15)));
        write(new File(directory, "trunk_creak_v2_weak_2.wav"), all(new TrunkCreakSynth(202, 0.3)));
        write(new File(directory, "trunk_creak_v2_strong_1.wav"), all(new TrunkCreakSynth(303, 0.8)));
        write(new File(directory, "trunk_creak_v2_strong_2.wav"), all(new TrunkCreakSynth(404, 1.0)));
    }

    /**
     * Pulls audio in 4410-frame (0.1 s) chunks until the call reports done or 30 s (1,323,000
     * frames) is reached. The result length is always a whole number of chunks.
     */
    private static float[] all(InsectSynth.Call call) {
        List<float[]> parts = new ArrayList<>();
        int frames = 0;
        while (!call.done() && frames < SAMPLE_RATE * 30) {
            float[] buffer = new float[SAMPLE_RATE / 10];
            call.render(buffer, 0, buffer.length, 1.0);
            parts.add(buffer);
            frames += buffer.length;
        }
        float[] result = new float[frames];
        int position = 0;
        for (float[] part : parts) {
            System.arraycopy(part, 0, result, position, part.length);
            position += part.length;
        }
        return result;
    }

    private static void write(File file, float[] samples) throws IOException {
        double peak = 0;
        double sumSquares = 0;
        for (float value : samples) {
            peak = Math.max(peak, Math.abs(value));
            sumSquares += (double) value * value;
        }
        // Dividing by at least 1 keeps an empty buffer from dividing by zero.
        double rms = Math.sqrt(sumSquares / Math.max(1, samples.length));
        System.out.printf("%s: %.1f 秒 山 %.3f 山と平均の差 %.1f dB%n", file.getName(),
                samples.length / (double) SAMPLE_RATE, peak, 20.0 * Math.log10(peak / Math.max(1.0e-9, rms)));
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            int dataBytes = samples.length * 2;
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so every WAV field is byte-reversed to
            // little-endian. The RIFF size is 36 header bytes plus the data.
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk: PCM (1), 1 channel, 44100 Hz, 88200 bytes per second, 2-byte
            // frames, 16 bits.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            for (float value : samples) {
                float clamped = Math.max(-1.0F, Math.min(1.0F, value));
                // Clamped to -1..1 and scaled by 32767, so full scale never wraps.
                out.writeShort(Short.reverseBytes((short) Math.round(clamped * Short.MAX_VALUE)));
            }
        }
    }
}
