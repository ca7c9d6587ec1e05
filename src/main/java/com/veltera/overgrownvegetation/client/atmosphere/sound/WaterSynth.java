/*
 * Generates mono water noise into a float buffer: render works in 64-sample blocks, drawing slow
 * random modulators that retune three band-pass filters, then crossfades a pouring band pair
 * against a low lapping band by flow. One xorshift state feeds both the per-sample noise and the
 * Slow modulators, so the output for a seed depends on the exact sequence and sizes of render
 * calls. Filter, smoothing and lowpass state persist across calls, so successive buffers continue
 * one sound. main renders a test file and prints level statistics.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaterSynth {

    public static final int SAMPLE_RATE = 44100;
    public static final int BLOCK = 64;

    /**
     * 出力音量の基準。{@code level} に掛けて使う。
     */
    private static final double OUTPUT_RMS = 0.08;

    private static final double TWO_PI = Math.PI * 2.0;

    private int rng;
    private double flow;
    private double level;
    private boolean primed;

    private final Svf babble1 = new Svf();
    private final Svf babble2 = new Svf();
    private final Svf lap = new Svf();
    private final Slow pitch1 = new Slow(0.6);
    private final Slow pitch2 = new Slow(1.7);
    // 注ぎ音の振幅をゆっくり揺らす起伏
    private final Slow flutter = new Slow(2.8);
    private final Slow swell = new Slow(0.18);

    // 出力と lap 帯域それぞれの一次ローパスの状態
    private double soft;
    private double lapLow;

    public WaterSynth(int seed) {
        // A zero state stays zero under xorshift and would give endless silence, so seed 0 is
        // replaced.
        this.rng = seed == 0 ? 0x2545F491 : seed;
    }

    /**
     * 滑らかな 0→1 の値を与えると、塊への注ぎ音と川面のさざ波が穏やかに行き来する。
     * {@code level} は出力音量に掛ける倍率。
     */
    public void render(float[] buf, int offset, int frames, double flow, double level) {
        // The first call adopts the targets directly instead of gliding to them from zero.
        if (!primed) {
            this.flow = flow;
            this.level = level;
            primed = true;
        }
        for (int start = 0; start < frames; start += BLOCK) {
            int n = Math.min(BLOCK, frames - start);

            // The time constant is 13230 samples (0.3 s): a full block gives smooth ≈ 0.00483,
            // closing about 0.48% of the gap to the target.
            double smooth = 1.0 - Math.exp(-n / 13230.0);
            this.flow += (flow - this.flow) * smooth;
            this.level += (level - this.level) * smooth;

            // Each Slow draws once from the shared generator, so this call order is part of the
            // seeded sequence.
            double wobble1 = pitch1.next(n);
            double wobble2 = pitch2.next(n);
            double swayPulse = flutter.next(n);
            double envelope = swell.next(n);

            // 塊への注ぎ：中心周波数がゆっくり揺れる 2 つの帯域
            babble1.set(1400.0 * Math.pow(2.0, 0.55 * wobble1), 2.2);
            // For wobble in [-1, 1], babble2 spans about 1684–3142 Hz and babble1 about 956–2050
            // Hz.
            babble2.set(2300.0 * Math.pow(2.0, 0.45 * wobble2), 3.0);
            // さざ波：うねりに合わせて揺れる低い帯域
            lap.set(280.0 * Math.pow(2.0, 0.4 * envelope), 1.4);

            double pulse = Math.max(0.2, 1.0 + 0.8 * swayPulse);
            // Dividing by the modulator's typical spread of 0.45 lets a normal swell reach the
            // clamp, so the lap multiplier runs from 0.25 to 1.75.
            double waveTrough = 1.0 + 0.75 * Math.max(-1.0, Math.min(1.0, envelope / 0.45));

            double babble = 3.6;
            double laps = 11.1;
            // mixFlow² + mixCalm² = 1 keeps power even, e.g. flow 0.25 gives 0.5 and 0.866; flow
            // outside [0, 1] makes one root NaN.
            double mixFlow = Math.sqrt(this.flow);
            double mixCalm = Math.sqrt(1.0 - this.flow);

            double gain = OUTPUT_RMS * this.level;
            // The one-pole coefficients are about 0.082 for 600 Hz and 0.51 for 5000 Hz.
            double coefLap = 1.0 - Math.exp(-TWO_PI * 600.0 / SAMPLE_RATE);
            double coefSoft = 1.0 - Math.exp(-TWO_PI * 5000.0 / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                double grain = nextSigned();
                double jet = (0.65 * babble1.band(grain)
                        + 0.45 * babble2.band(grain))
                        * babble * pulse;
                lapLow += (lap.band(grain) - lapLow) * coefLap;
                double drift = lapLow * laps * waveTrough;
                // flow で注ぎ音とさざ波を等パワーに混ぜる
                double snd = gain * (mixFlow * jet + mixCalm * drift);
                // soft persists across blocks and calls, so buffers join without a step.
                soft += (snd - soft) * coefSoft;
                buf[offset + start + i] = (float) soft;
            }
        }

    }

    /**
     * Xorshift step; the signed int times 2^-31 lies in [-1, 1).
     */
    private double nextSigned() {
        rng ^= rng << 13;
        rng ^= rng >>> 17;
        rng ^= rng << 5;
        return rng * (1.0 / (1L << 31));
    }

    /**
     * Trapezoidal state-variable band-pass; ic1 and ic2 survive set, so per-block retuning does
     * not reset it.
     */
    private static final class Svf {
        private double a1;
        private double a2;
        private double a3;
        private double ic1;
        private double ic2;

        void set(double freq, double q) {
            // The cap of 19845 Hz keeps tan clear of its pole at Nyquist.
            double g = Math.tan(Math.PI * Math.min(freq, SAMPLE_RATE * 0.45) / SAMPLE_RATE);
            double k = 1.0 / q;
            a1 = 1.0 / (1.0 + g * (g + k));
            a2 = g * a1;
            a3 = g * a2;
        }

        double band(double v0) {
            double v3 = v0 - ic2;
            double v1 = a1 * ic1 + a2 * v3;
            double v2 = ic2 + a2 * ic1 + a3 * v3;
            ic1 = 2.0 * v1 - ic1;
            ic2 = 2.0 * v2 - ic2;
            return v1;
        }
    }

    private final class Slow {
        private final double rate;
        private double s1;
        private double s2;

        Slow(double rate) {
            this.rate = rate;
        }

        double next(int frames) {
            // c scales with frames, so the cutoff holds for any block size; rate 0.6 over 64
            // frames gives c ≈ 0.00546.
            double c = 1.0 - Math.exp(-TWO_PI * rate * frames / SAMPLE_RATE);
            s1 += (nextSigned() - s1) * c;
            s2 += (s1 - s2) * c;
            double leak = 1.0 - c;
            // rms is the steady-state spread of s2 for uniform input of variance 1/3, so the
            // result spreads about 0.45 at any rate; the floor guards frames = 0, where c and rms
            // are 0.
            double rms = Math.sqrt(c * (1.0 + leak * leak) / Math.pow(2.0 - c, 3.0) / 3.0);
            return Math.max(-1.0, Math.min(1.0, s2 * 0.45 / Math.max(rms, 1e-9)));
        }
    }

    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "water.wav";
        double flow = args.length > 1 ? Double.parseDouble(args[1]) : 1.0;
        double seconds = args.length > 2 ? Double.parseDouble(args[2]) : 8.0;

        int frames = (int) (SAMPLE_RATE * seconds);
        float[] buf = new float[frames];
        WaterSynth synth = new WaterSynth(12345);
        // Chunks are 6615 frames (150 ms), the same size as WindAudioStream reads; the last chunk
        // is shorter.
        for (int i = 0; i < frames; i += 150 * SAMPLE_RATE / 1000) {
            synth.render(buf, i, Math.min(150 * SAMPLE_RATE / 1000, frames - i), flow, 1.0);
        }

        double peak = 0;
        double sum2 = 0;
        double maxStep = 0;
        for (int i = 0; i < frames; i++) {
            peak = Math.max(peak, Math.abs(buf[i]));
            sum2 += buf[i] * buf[i];
            if (i > 0) {
                maxStep = Math.max(maxStep, Math.abs(buf[i] - buf[i - 1]));
            }
        }
        double rms = Math.sqrt(sum2 / frames);
        System.out.printf("%s flow %.2f: 山 %.3f / RMS %.4f(%.1f dBFS)/ 山 ÷ RMS %.2f = %.1f dB / 隣との差の最大 %.4f(RMS の %.1f 倍)%n",
                path, flow, peak, rms, 20.0 * Math.log10(rms),
                peak / rms, 20.0 * Math.log10(peak / rms), maxStep, maxStep / rms);

        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 2);
        for (float v : buf) {
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav.array());
        }
    }
}
