/*
 * Synthesizes insect, reptile and foliage sounds sample by sample at 44.1 kHz, and every voice
 * adds its output into a caller's float buffer instead of overwriting it. The streaming voices
 * Gecko, Chorus, Katydid, Rustle and Reptile implement Call: the caller renders consecutive blocks
 * until done() turns true, and each voice keeps its own sample counter, so blocks must be rendered
 * in order. Cricket loops without end and is paced by setSinging. TwigSnap and CanopyShake build
 * their whole clip on the first render through Prerendered, then stream it out. The voices share a
 * xorshift generator, a state-variable bandpass, a tapped-delay reverb and raised-cosine envelope
 * helpers, and main renders each voice to WAV files for listening.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 昆虫・爬虫類などの鳴き声や物音を、録音ではなく計算で合成する。
 *
 * <ul>
 *   <li>{@link Cricket}：コオロギのチャープ。</li>
 *   <li>{@link Gecko}：ヤモリのクリック列。</li>
 *   <li>{@link Chorus}：複数個体の合唱。</li>
 *   <li>{@link Katydid}：キリギリス類のフレーズ。</li>
 *   <li>{@link Rustle}：茂みを擦る音。</li>
 *   <li>{@link Reptile}：爬虫類の警戒音。</li>
 *   <li>{@link TwigSnap}：枝が踏み折られる音。</li>
 *   <li>{@link CanopyShake}：樹冠が揺さぶられる音。</li>
 * </ul>
 * どれも float バッファへ加算で書き込む。
 */
public final class InsectSynth {

    /**
     * Every time in the file is converted to samples with this rate; for example, a 0.6 s tail is
     * 26460 samples.
     */
    public static final int SAMPLE_RATE = 44100;

    private static final double TWO_PI = 2.0 * Math.PI;

    private InsectSynth() {}

    /**
     * Clamping first lets callers pass unbounded ratios. The raised cosine maps 0→0, 0.5→0.5 and
     * 1→1 with zero slope at both ends, so envelopes start and stop without clicks.
     */
    static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return 0.5 - 0.5 * Math.cos(Math.PI * x);
    }

    /** 再生ループ用の依存なし一様乱数（xorshift32、state!=0）。 */
    static final class Rng {

        /**
         * The xorshift state must stay nonzero, because a zero state maps to zero forever. That is
         * why the constructor replaces a zero seed.
         */
        private int state;

        Rng(int seed) {
            // Only a zero seed is replaced, by a fixed nonzero constant. Any other seed, negative
            // ones included, is used as is.
            this.state = seed == 0 ? 0x2545F491 : seed;
        }

        /**
         * Three xorshift steps (13, 17, 5) are applied, and the logical shift >>> avoids sign
         * extension. Dividing the signed int by 2^31 gives a value in [-1, 1).
         */
        double nextSigned() {
            int x = this.state;
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            this.state = x;
            return x * (1.0 / 2147483648.0);
        }

        /**
         * Maps nextSigned's [-1, 1) onto [0, 1).
         */
        double next01() {
            return 0.5 * (nextSigned() + 1.0);
        }

        /**
         * Each uniform on [-1, 1) has variance 1/3, so the sum of three has unit variance and a
         * bell-like shape confined to (-3, 3).
         */
        double gauss() {
            return nextSigned() + nextSigned() + nextSigned();
        }
    }

    /** TPT型状態変数フィルタのバンドパス。 */
    static final class Band {

        /**
         * g = tan(πf/fs) prewarps the centre frequency. Example for freq 2600 and q 3.5: g ≈
         * 0.1874, a1 = 1/(1 + 0.1874·(0.1874 + 0.2857)) ≈ 0.919, a2 ≈ 0.172 and a3 ≈ 0.032.
         */
        private final double a1;
        private final double a2;
        private final double a3;

        /**
         * Both integrator states start at zero, so a new Band starts from rest. Each instance must
         * filter exactly one stream, because the states carry over from sample to sample.
         */
        private double ic1;
        private double ic2;

        /** freq = バンド中心周波数 Hz、q = 共振量。 */
        Band(double freq, double q) {
            double g = Math.tan(Math.PI * freq / SAMPLE_RATE);
            this.a1 = 1.0 / (1.0 + g * (g + 1.0 / q));
            this.a2 = g * this.a1;
            this.a3 = g * this.a2;
        }

        /**
         * Filters one sample per call and returns the bandpass output v1. The integrators are
         * updated by the trapezoidal rule (2v − ic), which keeps the filter stable at any centre
         * frequency below Nyquist.
         */
        double band(double x) {
            double v3 = x - this.ic2;
            double v1 = this.a1 * this.ic1 + this.a2 * v3;
            double v2 = this.ic2 + this.a2 * this.ic1 + this.a3 * v3;
            this.ic1 = 2.0 * v1 - this.ic1;
            this.ic2 = 2.0 * v2 - this.ic2;
            return v1;
        }
    }

    /** タップ遅延による簡易残響（モノラル）。 */
    static final class Reverb {

        /**
         * The delays are in samples: 1543 is about 35 ms and 9433 about 214 ms. All of them must
         * stay below the 16384-sample line.
         */
        private static final int[] TAPS = {1543, 2711, 3967, 5303, 7121, 9433};
        /**
         * The length is 2^14, so the masks with 16383 wrap the indices. The size must stay a power
         * of two and larger than the longest tap.
         */
        private final double[] line = new double[16384];
        /**
         * This is the gain of the first tap, and each later tap is 0.7 times the one before it.
         * For 0.12 the taps run 0.12, 0.084, 0.0588 and so on.
         */
        private final double amount;
        private int at;
        /** 出力を丸める2段ローパスの状態。 */
        private double l1;
        private double l2;

        Reverb(double amount) {
            this.amount = amount;
        }

        /**
         * Writes the dry sample before reading the taps, so a tap of d samples reads the input
         * from d calls earlier. No wet signal is written back, so each echo pattern ends 9433
         * samples after its input. Only the wet part is returned, and callers add the dry signal
         * themselves. Masking a negative (at − tap) still gives the right slot under two's
         * complement.
         */
        double process(double dry) {
            this.line[this.at] = dry;
            double gain = this.amount;
            double wet = 0.0;
            for (int tap : TAPS) {
                wet += gain * this.line[(this.at - tap) & 16383];
                gain *= 0.7;
            }
            this.at = (this.at + 1) & 16383;
            // This is a one-pole coefficient for 2500 Hz: 1 − exp(−2π·2500/44100) ≈ 0.30. The two
            // cascaded stages below darken the echoes.
            double alpha = 1.0 - Math.exp(-TWO_PI * 2500.0 / SAMPLE_RATE);
            this.l1 += alpha * (wet - this.l1);
            this.l2 += alpha * (this.l1 - this.l2);
            return this.l2;
        }
    }

    // ================================================================
    //  ① コオロギ
    // ================================================================

    /**
     * コオロギの鳴き。1チャープ＝3〜4発のパルス（各約20ms）、周期0.55〜0.8秒。
     */
    public static final class Cricket {

        /**
         * freq is 4000–4800 Hz, period is the chirp spacing of 0.55–0.8 s, and pulses is 3 or 4.
         * All three are fixed per seed.
         */
        private final double freq;
        private final double period;
        private final int pulses;
        private final Reverb reverb = new Reverb(0.12);

        /**
         * The oscillator phase is in radians and carries across pulses and render calls, so pulses
         * join without phase jumps.
         */
        private double phase;
        /**
         * A value of −1 means idle between chirps; otherwise it counts the samples since the
         * current chirp began.
         */
        private int chirpAge = -1;
        /**
         * Counts down the samples until a new chirp may start. It keeps falling below zero while
         * singing is off, so a chirp starts on the first sample after singing resumes.
         */
        private int wait;
        private boolean singing = true;
        /**
         * This private xorshift state uses the same algorithm as Rng, so each cricket's random
         * sequence depends only on its seed.
         */
        private int rng;
        /**
         * State of the one-pole smoother applied to dry plus wet.
         */
        private double soft;

        /**
         * The order of the next01 calls fixes each parameter for a given seed. The first wait is a
         * random fraction of one period, so several crickets start out of step.
         */
        public Cricket(int seed) {
            this.rng = (seed == 0) ? 0x2545F491 : seed;
            this.freq = 4000.0 + 800.0 * next01();
            this.period = 0.55 + 0.25 * next01();
            this.pulses = (next01() < 0.5) ? 3 : 4;
            this.wait = (int) (SAMPLE_RATE * this.period * next01());
        }

        /** false の間は新しいチャープを始めない（鳴いている途中のチャープは最後まで鳴る）。 */
        public void setSinging(boolean singing) {
            this.singing = singing;
        }

        /**
         * Stays true until the last pulse ends, even after setSinging(false).
         */
        public boolean inChirp() {
            return this.chirpAge >= 0;
        }

        /**
         * Each sample either counts down the wait or steps through the chirp. Reverb and smoothing
         * run on every sample, so the tails continue during silences.
         */
        public void render(float[] out, int off, int n, double amplitude) {
            // 882 = 0.020·44100 and 1411 ≈ 0.032·44100, which leaves 529 silent samples after each
            // pulse.
            int pulseSamples = 882; // パルス長 20ms
            int cycleSamples = 1411; // パルス周期 32ms
            for (int i = 0; i < n; i++) {
                double s = 0.0;
                if (this.chirpAge < 0) {
                    this.wait--;
                    if (this.wait <= 0 && this.singing) {
                        this.chirpAge = 0;
                    }
                }
                if (this.chirpAge >= 0) {
                    int pulseIndex = this.chirpAge / cycleSamples;
                    int inPulse = this.chirpAge - pulseIndex * cycleSamples;
                    // The chirp ends once every pulse cycle is done. The next wait is one period
                    // ±6%, minus the chirp already played. Example: period 0.6 s with jitter
                    // factor 1.0 gives 26460 − 4·1411 = 20816 samples, so chirp starts stay about
                    // one period apart.
                    if (pulseIndex >= this.pulses) {
                        this.chirpAge = -1;
                        this.wait = (int) (SAMPLE_RATE * this.period * (0.94 + 0.12 * next01())) - this.pulses * cycleSamples;
                    } else {
                        if (inPulse < pulseSamples) {
                            // u runs from 0 to 1 across the pulse, and sin² gives a click-free
                            // pulse envelope.
                            double u = inPulse / (double) pulseSamples;
                            double tShape = Math.sin(Math.PI * u);
                            double envelope = tShape * tShape;
                            // Pitch glides down 4% across each pulse; for 4000 Hz it goes from
                            // 4080 to 3920 Hz.
                            double chirp = this.freq * (1.02 - 0.04 * u);
                            this.phase += TWO_PI * chirp / SAMPLE_RATE;
                            // Adds the second harmonic at 8%.
                            double fundamental = Math.sin(this.phase) + 0.08 * Math.sin(2.0 * this.phase);
                            // The first pulse of each chirp is played softer, at 0.8.
                            double pulseAmp = (pulseIndex == 0) ? 0.8 : 1.0;
                            s = pulseAmp * envelope * fundamental;
                        }
                        // The counter also advances through the silent part of each cycle, which
                        // keeps pulseIndex in step.
                        this.chirpAge++;
                    }
                }
                double wet = this.reverb.process(s);
                // A coefficient of 0.63 is roughly a 7 kHz one-pole lowpass (1 −
                // exp(−2π·7000/44100) ≈ 0.63).
                this.soft += 0.63 * (s + wet - this.soft);
                out[off + i] += (float) (amplitude * this.soft);
            }
        }

        /**
         * The same xorshift step as Rng.nextSigned, mapped onto [0, 1).
         */
        private double next01() {
            int x = this.rng;
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            this.rng = x;
            return 0.5 * (x * (1.0 / 2147483648.0) + 1.0);
        }
    }

    // ================================================================
    //  ② ヤモリ
    // ================================================================

    /** 逐次レンダリングされる鳴き声。 */
    public interface Call {

        /** 次の n sample を out[off..] に累算。gain は呼び出し音量。 */
        void render(float[] out, int off, int n, double gain);

        /**
         * Turns true once the voice has produced all its samples. The harness in this file stops
         * rendering at that point.
         */
        boolean done();
    }

    /**
     * ヤモリの鳴き声：減衰するノイズとトーンを重ねたクリック列。
     */
    public static final class Gecko implements Call {

        /**
         * Click onset times are in seconds from the start of the call, and each click has its own
         * gain.
         */
        private final double[] clickAt;
        private final double[] clickGain;
        private final Reverb reverb = new Reverb(0.18);
        /**
         * One 2600 Hz noise band feeds every click. It is clocked on every sample, clicks or not,
         * so its state never stalls.
         */
        private final Band band = new Band(2600.0, 3.5);

        private int age;
        /**
         * This is the sample count after which done() holds. It covers the last click plus one
         * more interval and a 0.5 s tail.
         */
        private final int length;
        private double soft;
        private int rng;

        /**
         * Intervals start at 0.15–0.18 s and grow 8–14% per click, and gain drops 7% per click.
         * Example, with 4 clicks and all random draws at 0: onsets 0.05, 0.20, 0.362 and 0.537 s,
         * t ends at 0.726, and length is (0.726 + 0.5)·44100 = 54066 samples.
         */
        public Gecko(int seed, int clicks) {
            this.rng = (seed == 0) ? 0x2545F491 : seed;
            this.clickAt = new double[clicks];
            this.clickGain = new double[clicks];
            double t = 0.05;
            double interval = 0.15 + 0.03 * next01();
            for (int i = 0; i < clicks; i++) {
                this.clickAt[i] = t;
                this.clickGain[i] = (1.0 - 0.07 * i) * (0.9 + 0.1 * next01());
                // 間隔は徐々に開く。
                t += interval;
                interval *= 1.08 + 0.06 * next01();
            }
            this.length = (int) ((t + 0.5) * SAMPLE_RATE);
        }

        @Override
        public boolean done() {
            return this.age >= this.length;
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            for (int i = 0; i < n; i++) {
                double t = this.age / (double) SAMPLE_RATE;
                double sig = 0.0;
                double noise = this.band.band(nextSigned());
                for (int c = 0; c < this.clickAt.length; ++c) {
                    double dt = t - this.clickAt[c];
                    // Only clicks whose onset lies 0–70 ms in the past contribute to this sample.
                    if (dt < 0.0 || dt > 0.07) {
                        continue;
                    }
                    // 各クリックは70msで打ち切る。
                    double attack = (dt < 0.0025) ? (0.5 - 0.5 * Math.cos(Math.PI * dt / 0.0025)) : 1.0;
                    // 1900Hzから1600Hzへ下がるトーン成分。
                    double ping = Math.sin(TWO_PI * (1900.0 - 300.0 * Math.min(1.0, dt / 0.03)) * dt);
                    // The noise part decays with a 15 ms time constant and the tone with 22 ms, so
                    // the noisy snap fades first.
                    sig += this.clickGain[c] * attack * (2.7680000000000002 * noise * Math.exp(-dt / 0.015) + 0.7 * ping * Math.exp(-dt / 0.022));
                }
                double wet = this.reverb.process(sig);
                // A coefficient of 0.58 is roughly a 6.1 kHz one-pole lowpass.
                this.soft += 0.58 * (sig + wet - this.soft);
                out[off + i] += (float) (gain * this.soft);
                this.age++;
            }
        }

        /**
         * Maps nextSigned onto [0, 1).
         */
        private double next01() {
            return 0.5 * (nextSigned() + 1.0);
        }

        /**
         * The same xorshift step as Rng, kept on this voice's own state.
         */
        private double nextSigned() {
            int x = this.rng;
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            this.rng = x;
            return x * (1.0 / 2147483648.0);
        }
    }

    // ================================================================
    //  ③ 合唱
    // ================================================================

    /**
     * 複数個体の合唱。個体ごとに帯域とパルス速度が違い、立ち上がり・保持・減衰の
     * 時間をずらして重ねる。
     */
    public static final class Chorus implements Call {

        /**
         * The tables are indexed by voice: centre frequency, Q, pulse rate in Hz and gain. Only
         * the first bandCount entries are used.
         */
        private static final double[] FC = {2900.0, 3700.0, 4700.0};
        private static final double[] Q = {6.0, 7.0, 7.0};
        private static final double[] RATE = {92.0, 117.0, 141.0};
        private static final double[] GAIN = {1.0, 0.80, 0.60};
        /**
         * Scales the mix before the output lowpass.
         */
        private static final double OUT = 0.17;

        private final Rng rng;
        private final Band[] bands;
        private final double[] phase;
        /**
         * Each voice's envelope is stored as {onset, rise, hold, fall} in seconds.
         */
        private final double[][] shape;
        private final Reverb reverb = new Reverb(0.30);
        private final int length;
        private int age;
        /**
         * States of the two cascaded one-pole lowpasses on the mix.
         */
        private double l1;
        private double l2;

        /**
         * @param intensity 個体数（1〜3に丸める）。
         */
        public Chorus(int seed, int intensity) {
            // Voice i begins 2.7–3.5 s after voice i−1. Example, with 3 voices and every draw 0:
            // the ends fall at 13.3, 15.0 and 16.7 s, so length is (16.7 + 0.6)·44100 = 762930
            // samples.
            this.rng = new Rng(seed);
            int bandCount = Math.max(1, Math.min(3, intensity));
            this.bands = new Band[bandCount];
            this.phase = new double[bandCount];
            this.shape = new double[bandCount][];
            double onset = 0.3;
            double end = 0.0;
            for (int i = 0; i < bandCount; i++) {
                this.bands[i] = new Band(FC[i] * (0.97 + 0.06 * this.rng.next01()), Q[i]);
                // The starting phase is in cycles, not radians, because render uses sin(2π·phase).
                this.phase[i] = this.rng.next01();
                double rise = 3.0 + this.rng.next01();
                double hold = 6.0 - i - this.rng.next01();
                double fall = 4.0 + 0.5 * this.rng.next01();
                this.shape[i] = new double[] {onset, rise, Math.max(3.0, hold), fall};
                end = Math.max(end, onset + rise + Math.max(3.0, hold) + fall);
                onset += 2.7 + 0.8 * this.rng.next01();
            }
            this.length = (int) ((end + 0.6) * SAMPLE_RATE);
        }

        @Override
        public boolean done() {
            return this.age >= this.length;
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            // 1 − exp(−2π·4000/44100) ≈ 0.434, a 4 kHz one-pole coefficient.
            double coef = 1.0 - Math.exp(-TWO_PI * 4000.0 / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                double t = this.age / (double) SAMPLE_RATE;
                double mix = 0.0;
                for (int k = 0; k < this.bands.length; k++) {
                    double[] s = this.shape[k];
                    double a;
                    // The envelope is zero before onset, rises smoothly, holds at 1 and then
                    // falls. Once the fall completes, smooth clamps to 1, so a is 0 and the voice
                    // is skipped.
                    if (t < s[0]) {
                        a = 0.0;
                    } else if (t < s[0] + s[1]) {
                        a = smooth((t - s[0]) / s[1]);
                    } else if (t < s[0] + s[1] + s[2]) {
                        a = 1.0;
                    } else {
                        a = 1.0 - smooth((t - s[0] - s[1] - s[2]) / s[3]);
                    }
                    // A skipped voice advances neither its phase nor its filter, so it resumes
                    // from rest only if it were active again.
                    if (a <= 0.0) {
                        continue;
                    }
                    // ゆっくりした音量の揺らぎ。
                    double slow = 0.85 + 0.15 * Math.sin(TWO_PI * (0.13 + 0.04 * k) * t + k);
                    double burst = a * slow;
                    // The phase advances RATE cycles per second. Squaring the 0–1 pulse sharpens
                    // the peaks, and the burst gain swings between 0.25 and 1.0.
                    this.phase[k] += RATE[k] / SAMPLE_RATE;
                    double pulse = 0.5 + 0.5 * Math.sin(TWO_PI * this.phase[k]);
                    burst *= 0.25 + 0.75 * pulse * pulse;
                    // All voices draw from the one shared rng, so their noise comes from a single
                    // sequence in voice order.
                    mix += GAIN[k] * burst * this.bands[k].band(this.rng.gauss());
                }
                this.l1 += coef * (mix * OUT - this.l1);
                this.l2 += coef * (this.l1 - this.l2);
                // Reverb is fed the lowpassed signal, and the output is dry plus wet.
                double wet = this.reverb.process(this.l2);
                out[off + i] += (float) (gain * (this.l2 + wet));
                this.age++;
            }
        }
    }

    /**
     * キリギリス類の鳴き。短いノイズ粒を並べた音節を2〜4個まとめて1フレーズとし、
     * 間を置いて繰り返す。
     */
    public static final class Katydid implements Call {

        private static final double SYL = 0.28; // 音節長（秒）
        private static final double STEP = 0.45; // 音節の間隔（秒）
        private static final double TOOTH = 0.0007;
        /**
         * Output scale applied before the smoothing lowpass.
         */
        private static final double OUT = 0.18;

        private final Rng rng;
        /**
         * Both bands filter the same grain, hi at f and lo an octave below it.
         */
        private final Band hi;
        private final Band lo;
        private final Reverb reverb = new Reverb(0.14);

        /**
         * Grain times are in seconds from the voice start, and gains are per grain. Both start
         * empty, so nothing sounds until the first phrase is built.
         */
        private double[] toothAt = new double[0];
        private double[] toothGain = new double[0];
        /**
         * Index of the next grain that has not started yet.
         */
        private int nextTooth;
        /**
         * The sample at which the sounding grain began, or −1 when none is sounding.
         */
        private int grainStart = -1;
        private double grainGain;
        /**
         * The sample at which the next phrase is built, or Integer.MAX_VALUE when no more are due.
         */
        private int nextPhrase;
        private int phrasesLeft;
        /**
         * Stays Integer.MAX_VALUE until the last phrase is built or a stop is handled, which keeps
         * done() false until then.
         */
        private int end = Integer.MAX_VALUE;

        private int age;
        private double soft;
        /**
         * It is volatile so that a thread other than the one rendering can set it; render reads it
         * on every sample.
         */
        private volatile boolean stopRequested;

        /**
         * The first phrase is built 50 ms in, at sample 2205. maxPhrases below 1 is raised to 1.
         */
        public Katydid(int seed, int maxPhrases) {
            this.rng = new Rng(seed);
            double f = 4700.0 + 700.0 * this.rng.next01();
            this.hi = new Band(f, 9.0);
            this.lo = new Band(f / 2.0, 4.0);
            this.phrasesLeft = Math.max(1, maxPhrases);
            this.nextPhrase = (int) (SAMPLE_RATE * 0.05);
        }

        @Override
        public boolean done() {
            return this.age >= this.end;
        }

        /** 鳴いている途中のフレーズを鳴らし切ってから止める。 */
        public void requestStop() {
            // render acts on this only after every grain of the current phrase has started.
            this.stopRequested = true;
        }

        /**
         * Builds 2–4 syllables of grains spaced 3.9–5.2 ms apart for 0.28 s. That gives at most 73
         * grains per syllable, so the allowance of 80 per syllable is not exhausted. Grain times
         * are absolute, counted from this sample.
         */
        private void buildPhrase() {
            // 2 + floor(r·3) yields 2, 3 or 4.
            int syllables = 2 + (int) (this.rng.next01() * 3.0);
            double[] times = new double[syllables * 80];
            double[] gains = new double[times.length];
            int n = 0;
            double phraseStart = this.age / (double) SAMPLE_RATE;
            double syll = 0.0;
            for (int s = 0; s < syllables; s++) {
                double t = 0.0;
                while (t < SYL && n < times.length) {
                    // 音節の頭と尻を滑らかに絞る。
                    double decay = (t < 0.03) ? smooth(t / 0.03) : (t > SYL - 0.06) ? (1.0 - smooth((t - SYL + 0.06) / 0.06)) : 1.0;
                    times[n] = phraseStart + syll + t;
                    // Grain gain jitters between 0.6 and 1.0, and the last syllable is held to
                    // 0.8.
                    gains[n] = decay * (0.6 + 0.4 * this.rng.next01()) * (s == syllables - 1 ? 0.8 : 1.0);
                    n++;
                    // 粒の間隔は約4.5ms。
                    double period = 0.004545454545454545 * (0.85 + 0.3 * this.rng.next01());
                    t += period;
                }
                // Syllables start about 0.43–0.47 s apart, which leaves a gap of roughly 0.17 s
                // after each 0.28 s syllable.
                syll += STEP * (0.95 + 0.1 * this.rng.next01());
            }
            // Trims the arrays to the grains actually made.
            this.toothAt = Arrays.copyOf(times, n);
            this.toothGain = Arrays.copyOf(gains, n);
            this.nextTooth = 0;
            this.phrasesLeft--;
            // 次のフレーズは最後の粒から3〜4.8秒後。
            double last = n > 0 ? times[n - 1] : phraseStart;
            if (this.phrasesLeft > 0) {
                this.nextPhrase = (int) ((last + 3.0 + 1.8 * this.rng.next01()) * SAMPLE_RATE);
            } else {
                this.nextPhrase = Integer.MAX_VALUE;
                // After the final phrase, the call ends 0.6 s past its last grain.
                this.end = (int) ((last + 0.6) * SAMPLE_RATE);
            }
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            // A 30-sample grain lasts about 0.68 ms, far shorter than the ~200-sample spacing, so
            // grains do not overlap.
            int grainSamples = 30; // 約0.7ms
            // 1 − exp(−2π·7000/44100) ≈ 0.63.
            double coef = 1.0 - Math.exp(-TWO_PI * 7000.0 / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                // 停止要求があれば、今のフレーズを鳴らし終えてから0.6秒で終える。
                if (this.stopRequested && this.nextTooth >= this.toothAt.length && this.end == Integer.MAX_VALUE) {
                    this.nextPhrase = Integer.MAX_VALUE;
                    this.end = this.age + (int) (0.6 * SAMPLE_RATE);
                }
                // The phrase is built at this very sample, so its first grain, timed at this age,
                // starts on the same pass.
                if (this.age >= this.nextPhrase) {
                    buildPhrase();
                }
                // 次の粒の時刻に達したら鳴らし始める。
                if (this.nextTooth < this.toothAt.length && this.age >= (int) (this.toothAt[this.nextTooth] * SAMPLE_RATE)) {
                    this.grainStart = this.age;
                    this.grainGain = this.toothGain[this.nextTooth++];
                }
                double e = 0.0;
                if (this.grainStart >= 0) {
                    int gp = this.age - this.grainStart;
                    if (gp < grainSamples) {
                        // A sin² window over 30 samples shapes Gaussian noise into one grain.
                        double ge = Math.sin(Math.PI * gp / grainSamples);
                        e = this.grainGain * ge * ge * this.rng.gauss();
                    } else {
                        this.grainStart = -1;
                    }
                }
                // The band filters run on zeros between grains, which lets their ringing decay
                // naturally.
                double mix = this.hi.band(e) + 0.35 * this.lo.band(e);
                this.soft += coef * (mix * OUT - this.soft);
                double wet = this.reverb.process(this.soft);
                out[off + i] += (float) (gain * (this.soft + wet));
                this.age++;
            }
        }
    }

    // ================================================================
    //  ⑤ 枝擦れ・草擦れ（walk-by ambience / grass rustle）
    // ================================================================

    /**
     * 茂みを擦る音。ノイズの下地に、脚の動きに合わせた密度で短い粒を散らす。
     */
    public static final class Rustle implements Call {

        private static final double OUT = 0.15;
        /**
         * At most 24 grains sound at once.
         */
        private static final int MAX_GRAINS = 24;

        private final Rng rng;
        /**
         * The bed lasts at least 0.3 s. The leg rate is 5–8.3 Hz, and legPhase is a starting
         * offset in cycles.
         */
        private final double len;
        private final double legRate;
        private final double legPhase;
        /**
         * A broad 1300 Hz band shapes the noise bed.
         */
        private final Band bed = new Band(1300.0, 0.8);
        private final Reverb reverb = new Reverb(0.10);

        /**
         * A null slot is free. The other arrays hold each slot's start sample, length, attack and
         * amplitude.
         */
        private final Band[] grain = new Band[MAX_GRAINS];
        private final int[] gStart = new int[MAX_GRAINS];
        private final int[] gLen = new int[MAX_GRAINS];
        private final int[] gAtt = new int[MAX_GRAINS];
        private final double[] gAmp = new double[MAX_GRAINS];

        private final int length;
        private int age;
        /**
         * Time in seconds of the next grain; it starts at 0, so a grain fires on the first sample.
         */
        private double nextGrain;
        private double soft;

        public Rustle(int seed, double durationSec) {
            this.rng = new Rng(seed);
            this.len = Math.max(0.3, durationSec);
            this.legRate = 1.0 / (0.12 + 0.08 * this.rng.next01());
            this.legPhase = this.rng.next01();
            this.length = (int) ((this.len + 0.5) * SAMPLE_RATE);
        }

        @Override
        public boolean done() {
            return this.age >= this.length;
        }

        /** 時刻 t における脚の動きの位相（0〜1）。 */
        private double leg(double t) {
            // Returns a sinusoid in 0–1 that drives grain density and loudness.
            return 0.5 + 0.5 * Math.sin(TWO_PI * (this.legPhase + this.legRate * t));
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            // 1 − exp(−2π·6000/44100) ≈ 0.575.
            double coef = 1.0 - Math.exp(-TWO_PI * 6000.0 / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                double t = this.age / (double) SAMPLE_RATE;
                double sig = 0.0;
                // After len no bed or new grains are made, and grains already running finish in
                // the 0.5 s tail.
                if (t < this.len) {
                    // Attack is 12% and decay 30% of the duration. For len 1.3 s, the attack lasts
                    // 0.156 s and the fade begins at 0.91 s.
                    double e = envAD(t / this.len, 0.12, 0.30);
                    sig += 0.12 * e * this.bed.band(this.rng.gauss());
                    // Catches up on every grain due by t. The gaps are exponential with mean
                    // 1/rate, so grains form a Poisson stream whose rate follows the leg.
                    while (this.nextGrain <= t) {
                        // 粒の密度と音量は脚の位相に従う。
                        double leg = leg(this.nextGrain);
                        // exp(0.45·gauss) gives a log-normal loudness spread, and the leg factor
                        // ranges from 0.6 to 1.2.
                        double amp = envAD(this.nextGrain / this.len, 0.12, 0.30) * Math.exp(0.45 * this.rng.gauss()) * (0.6 + 0.6 * leg);
                        startGrain(amp);
                        // From 42 grains/s at leg 0 to 238 grains/s at leg 1.
                        double rate = 140.0 * (0.3 + 1.4 * leg * leg);
                        this.nextGrain += -Math.log(Math.max(1e-9, 1.0 - this.rng.next01())) / rate;
                    }
                }
                for (int g = 0; g < MAX_GRAINS; g++) {
                    if (this.grain[g] == null) {
                        continue;
                    }
                    int p = this.age - this.gStart[g];
                    int glen = this.gLen[g];
                    int att = this.gAtt[g];
                    // Smooth rise over att samples, smooth fall until glen, then zero. The filter
                    // keeps ringing on the zero input.
                    double ge = p < att ? smooth((double) p / att) : (p < glen ? (1.0 - smooth((double) (p - att) / (glen - att))) : 0.0);
                    sig += this.gAmp[g] * this.grain[g].band(ge * this.rng.gauss());
                    // The slot is freed 200 samples (about 4.5 ms) after the grain's envelope
                    // ends.
                    if (p >= glen + 200) {
                        this.grain[g] = null; // フィルタの尾を鳴らし終えてから解放
                    }
                }
                this.soft += coef * (sig * OUT - this.soft);
                double wet = this.reverb.process(this.soft);
                out[off + i] += (float) (gain * (this.soft + wet));
                this.age++;
            }
        }

        /**
         * Takes the first free slot. When all 24 are busy, the grain is dropped.
         */
        private void startGrain(double amp) {
            for (int g = 0; g < MAX_GRAINS; g++) {
                if (this.grain[g] == null) {
                    // 1〜4.5kHz、低めに寄せる。
                    double f = 1000.0 + 3500.0 * Math.pow(this.rng.next01(), 1.4);
                    this.grain[g] = new Band(f, 1.5);
                    this.gStart[g] = this.age;
                    this.gLen[g] = (int) ((0.002 + 0.006 * this.rng.next01()) * SAMPLE_RATE); // 2-8ms
                    // gLen is 88–352 samples and att is at least 44, so att is always below gLen
                    // and the fall division never divides by zero.
                    this.gAtt[g] = Math.max(44, this.gLen[g] / 3);
                    this.gAmp[g] = amp;
                    return;
                }
            }
        }
    }

    // ================================================================
    //  ⑥ 爬虫類
    // ================================================================

    /**
     * 爬虫類の警戒音。シューという息（ない場合もある）と、続く短いノック。
     */
    public static final class Reptile implements Call {

        /**
         * Output scale applied before the smoothing lowpass.
         */
        private static final double OUT = 0.31;

        private final Rng rng;
        /**
         * Zero when this call has no hiss.
         */
        private final double hissLen;
        private final double[] knockAt;
        private final double[] knockGain;
        /**
         * Both hiss bands filter the same noise sample.
         */
        private final Band hissA = new Band(2600.0, 0.9);
        private final Band hissB = new Band(4300.0, 1.5);
        private final Reverb reverb = new Reverb(0.15);

        /**
         * A fresh resonator is made for each knock so that it rings from rest. knock is the index
         * of the latest knock started, or −1 before the first.
         */
        private Band knockRes;
        private int knock = -1;
        private final int length;
        private int age;
        private double soft;

        /**
         * Hiss occurs with 60% chance. With hiss there are 1–2 knocks starting 0.30–0.50 s after
         * the hiss ends; without it, 2–3 knocks from 0.05 s. Knocks are 0.16–0.21 s apart and lose
         * 17% gain each. Example: no hiss, 2 knocks, draws 0 → knocks at 0.05 and 0.21 s, length
         * (0.21 + 0.59)·44100 = 35280.
         */
        public Reptile(int seed) {
            this.rng = new Rng(seed);
            boolean hiss = this.rng.next01() < 0.6;
            this.hissLen = hiss ? 0.35 + 0.20 * this.rng.next01() : 0.0;
            int k = hiss ? 1 + (int) (this.rng.next01() * 2.0) : 2 + (int) (this.rng.next01() * 2.0);
            this.knockAt = new double[k];
            this.knockGain = new double[k];
            double t = hiss ? (0.05 + this.hissLen + 0.30 + 0.20 * this.rng.next01()) : 0.05;
            for (int i = 0; i < k; i++) {
                this.knockAt[i] = t;
                this.knockGain[i] = (1.0 - 0.17 * i) * (0.9 + 0.1 * this.rng.next01());
                t += 0.16 + 0.05 * this.rng.next01();
            }
            this.length = (int) ((this.knockAt[k - 1] + 0.09 + 0.5) * SAMPLE_RATE);
        }

        @Override
        public boolean done() {
            return this.age >= this.length;
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            // 1 − exp(−2π·5000/44100) ≈ 0.51.
            double coef = 1.0 - Math.exp(-TWO_PI * 5000.0 / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                double t = this.age / (double) SAMPLE_RATE;
                double sig = 0.0;
                // シュー
                double h = t - 0.05;
                // The hiss starts at 0.05 s, rises over 70 ms, holds and then fades over 250 ms,
                // with a ±10% ripple at 9 Hz.
                if (this.hissLen > 0.0 && h >= 0.0 && h < this.hissLen + 0.25) {
                    double e = (h < 0.07 ? smooth(h / 0.07) : (h < this.hissLen ? 1.0 : (1.0 - smooth((h - this.hissLen) / 0.25)))) * (0.9 + 0.1 * Math.sin(TWO_PI * 9.0 * h));
                    double n2 = this.rng.gauss();
                    sig += 0.50 * e * (this.hissA.band(n2) + 0.6 * this.hissB.band(n2));
                }
                // コツッ
                if (this.knock + 1 < this.knockAt.length && t >= this.knockAt[this.knock + 1]) {
                    this.knock++;
                    this.knockRes = new Band(640.0, 6.0);
                }
                if (this.knock >= 0) {
                    double kk = t - this.knockAt[this.knock];
                    // Each knock sounds for 90 ms.
                    if (kk < 0.09) {
                        double att = kk < 0.003 ? smooth(kk / 0.003) : 1.0;
                        // A 280 Hz tone decays with a 16 ms time constant. A 4 ms noise impulse
                        // excites the 640 Hz resonator and is also mixed in raw.
                        double tone = Math.sin(TWO_PI * 280.0 * kk) * Math.exp(-kk / 0.016);
                        double imp = kk < 0.004 ? (Math.sin(Math.PI * kk / 0.004) * this.rng.gauss()) : 0.0;
                        sig += this.knockGain[this.knock] * att * (0.9 * tone + 1.4 * this.knockRes.band(imp) + 0.25 * imp);
                    }
                }
                this.soft += coef * (sig * OUT - this.soft);
                double wet = this.reverb.process(this.soft);
                out[off + i] += (float) (gain * (this.soft + wet));
                this.age++;
            }
        }
    }

    /** 最初の再生時にまとめて生成し、以後は順に流す音。 */
    abstract static class Prerendered implements Call {

        /**
         * buf is null until the first render. pos is the read position in it.
         */
        private float[] buf;
        private int pos;

        /**
         * Called once, on the first render.
         */
        abstract float[] build();

        @Override
        public boolean done() {
            // Stays false before the first render, even if build would return an empty clip.
            return this.buf != null && this.pos >= this.buf.length;
        }

        @Override
        public void render(float[] out, int off, int n, double gain) {
            if (this.buf == null) {
                this.buf = build();
            }
            int m = Math.min(n, this.buf.length - this.pos);
            for (int i = 0; i < m; i++) {
                out[off + i] += (float) (gain * this.buf[this.pos + i]);
            }
            this.pos += Math.max(0, m);
        }
    }

    /**
     * 枝が踏み折られる音。きしみの後に2回の割れが続く。
     */
    public static final class TwigSnap extends Prerendered {

        private static final double OUT = 0.45;
        private final int seed;
        /**
         * The distance is in blocks and sets the lowpass cutoff.
         */
        private final double distance;

        public TwigSnap(int seed, double distanceBlocks) {
            this.seed = seed;
            this.distance = distanceBlocks;
        }

        @Override
        float[] build() {
            Rng rng = new Rng(this.seed);
            double[] buf = new double[(int) (0.90 * SAMPLE_RATE)];
            double onset = 0.12;
            // 折れる直前0.1秒のきしみ。
            double at = onset - 0.10;
            // Creak grains arrive as a Poisson stream of about 220 per second between 0.02 and
            // 0.12 s. Each is a 2–7 ms noise burst through a random 1–4 kHz band and grows louder
            // toward the break.
            while ((at += -Math.log(Math.max(1e-9, 1.0 - rng.next01())) / 220.0) < onset) {
                Band c = new Band(1000.0 + 3000.0 * rng.next01(), 1.5);
                int p = (int) (at * SAMPLE_RATE);
                int len = (int) ((0.002 + 0.005 * rng.next01()) * SAMPLE_RATE);
                double amp = 0.25 * smooth((at - onset + 0.10) / 0.10) * Math.exp(0.4 * rng.gauss());
                for (int i = 0; i < len + 200 && p + i < buf.length; i++) {
                    double e = i < len ? Math.sin(Math.PI * i / len) : 0.0;
                    buf[p + i] += amp * c.band(e * e * rng.gauss());
                }
            }
            // The main crack has 4–6 splinters over 12 ms. The second follows 30–60 ms later at
            // 0.55 loudness, with 2–3 splinters over 8 ms.
            crack(buf, onset, rng, 1.0, 4 + (int) (rng.next01() * 3.0), 0.012);
            crack(buf, onset + 0.03 + 0.03 * rng.next01(), rng, 0.55, 2 + (int) (rng.next01() * 2.0), 0.008);
            // 遠いほど高域を落とす。
            double cutoff = 7000.0 / (1.0 + this.distance / 12.0);
            return finish(buf, cutoff, 2, 0.30, OUT);
        }

        /**
         * Builds 80 ms (3528 samples) of splinters in scratch array c, then adds them into buf at
         * start along with two wooden resonances. Anything beyond the end of buf is cut.
         */
        private static void crack(double[] buf, double start, Rng rng, double loudness, int splinters, double spread) {
            Band wood = new Band(500.0, 4.0);
            Band knock = new Band(1200.0, 3.0);
            double[] c = new double[(int) (0.08 * SAMPLE_RATE)];
            for (int k = 0; k < splinters; k++) {
                // Splinters are spread evenly over spread seconds, each with up to 2 ms of jitter.
                double at = spread * k / splinters + 0.002 * rng.next01();
                // The first splinter is 0.8 × loudness, and the others are 0.4–0.8 × loudness.
                double l = loudness * (k == 0 ? 0.8 : 0.4 + 0.4 * rng.next01());
                Band b = new Band(2000.0 + 3000.0 * rng.next01(), 2.5);
                int p = (int) (at * SAMPLE_RATE);
                // A 110-sample (2.5 ms) grain per splinter.
                int len = (int) (0.0025 * SAMPLE_RATE);
                // 粒の後もフィルタの尾を20ms鳴らす。
                for (int i = 0; i < 882 && p + i < c.length; i++) {
                    double e = i < len ? Math.pow(Math.sin(Math.PI * i / len), 2.0) : 0.0;
                    // Bandpassed noise plus raw noise at 0.6 gives each splinter body and grit.
                    c[p + i] += l * b.band(e * rng.gauss()) + l * 0.6 * e * rng.gauss();
                }
            }
            int base = (int) (start * SAMPLE_RATE);
            for (int i = 0; i < c.length && base + i < buf.length; i++) {
                // 木の胴鳴りを足す。
                buf[base + i] += c[i] + 0.9 * wood.band(c[i]) + 0.6 * knock.band(c[i]);
            }
        }
    }

    /**
     * 樹冠が揺さぶられる音。2〜3回の揺れに葉擦れと小枝のパチパチ音を重ねる。
     */
    public static final class CanopyShake extends Prerendered {

        private static final double OUT = 0.60;
        private final int seed;

        public CanopyShake(int seed) {
            this.seed = seed;
        }

        @Override
        float[] build() {
            // Picks 2 or 3 shakes; the first is at 0 and each later one comes 0.40–0.60 s after
            // the previous. Example: 2 shakes, draw 0 → steps {0, 0.40}, dur 1.6 s, buffer
            // (2.1)·44100 = 92610 samples.
            Rng rng = new Rng(this.seed);
            int n = rng.next01() < 0.5 ? 2 : 3;
            double[] step = new double[n];
            for (int k = 1; k < n; k++) {
                step[k] = step[k - 1] + 0.40 + 0.20 * rng.next01();
            }
            double last = step[n - 1];
            double dur = last + 1.20;
            double[] buf = new double[(int) ((dur + 0.5) * SAMPLE_RATE)];
            // 葉擦れの4帯域。
            Band leafA = new Band(400.0, 0.8);
            Band leafB = new Band(900.0, 0.7);
            Band leafC = new Band(2400.0, 0.8);
            Band leafD = new Band(5000.0, 1.0);
            // level follows a target that is redrawn every 30–70 ms. until starts at 0, so the
            // first sample draws a target.
            double level = 0.0;
            double target = 1.0;
            int until = 0;
            // The leaf rustle stops at dur, and the remaining 0.5 s of the buffer holds the
            // crackle tails and ringing.
            int rustleEnd = (int) (dur * SAMPLE_RATE);
            for (int i = 0; i < rustleEnd; i++) {
                double t = i / (double) SAMPLE_RATE;
                // 揺れごとの包絡の和
                double env = 0.0;
                for (int k = 0; k < n; k++) {
                    double a = t - step[k];
                    if (a < 0.0) {
                        continue;
                    }
                    // Each shake rises over 150 ms and then decays with a 0.35 s time constant.
                    // Later shakes are weighted 0.7, and overlapping envelopes add, so env can
                    // exceed 1.
                    env += (k == 0 ? 1.0 : 0.7) * (a < 0.15 ? smooth(a / 0.15) : Math.exp(-(a - 0.15) / 0.35));
                }
                if (--until <= 0) {
                    // 葉擦れの強さを30〜70msごとに選び直す。
                    target = 0.4 + 1.2 * rng.next01();
                    until = (int) ((0.03 + 0.04 * rng.next01()) * SAMPLE_RATE);
                }
                // A step of 0.003 per sample is a time constant of about 333 samples, or 7.6 ms.
                level += 0.003 * (target - level); // ゆっくり追従させる
                double nz = rng.gauss();
                // The same noise sample feeds all four leaf bands, with 900 Hz weighted most.
                double shake = level * (0.6 * leafA.band(nz) + 1.2 * leafB.band(nz) + 0.8 * leafC.band(nz) + 0.15 * leafD.band(nz));
                buf[i] += 0.50 * env * shake;
            }
            // 揺れの後に散る小枝のパチパチ音。
            double t = 0.0;
            // Crackles arrive as a Poisson stream of about 40 per second. Each is scaled by the
            // strongest 0.5 s decay among the shakes already passed.
            while ((t += -Math.log(Math.max(1e-9, 1.0 - rng.next01())) / 40.0) < dur) {
                double env = 0.0;
                for (double s : step) {
                    if (t > s) {
                        env = Math.max(env, Math.exp(-(t - s) / 0.50));
                    }
                }
                Band c = new Band(1500.0 + 2500.0 * rng.next01(), 2.0);
                int p = (int) (t * SAMPLE_RATE);
                // 132-sample (3 ms) bursts, followed by 300 samples of filter ringing.
                int len = (int) (0.003 * SAMPLE_RATE);
                double amp = 0.12 * env * Math.exp(0.4 * rng.gauss());
                for (int i = 0; i < len + 300 && p + i < buf.length; i++) {
                    double e = i < len ? Math.sin(Math.PI * i / len) : 0.0;
                    buf[p + i] += amp * c.band(e * e * rng.gauss());
                }
            }
            // 高域を落として残響を付ける。
            return finish(buf, 6500.0, 1, 0.20, OUT);
        }
    }

    /** 1次ローパスを stages 段重ね、残響を足して float にする。 */
    static float[] finish(double[] buf, double cutoffHz, int stages, double wet, double amplitude) {
        // The one-pole coefficient; for 6500 Hz it is about 0.60. Stages run in series, each
        // feeding the next, and stages = 0 leaves the signal unfiltered.
        double alpha = 1.0 - Math.exp(-TWO_PI * cutoffHz / SAMPLE_RATE);
        double[] state = new double[stages];
        Reverb reverb = new Reverb(wet);
        float[] out = new float[buf.length];
        for (int i = 0; i < buf.length; i++) {
            double s = buf[i];
            for (int k = 0; k < stages; k++) {
                state[k] += alpha * (s - state[k]);
                s = state[k];
            }
            // The reverb's wet output is added to the filtered signal, and amplitude scales the
            // sum.
            double w = reverb.process(s);
            out[i] = (float) (amplitude * (s + w));
        }
        return out;
    }

    /** u（0〜1）の最初の attack で立ち上がり、最後の decay で下がる包絡。 */
    static double envAD(double u, double attack, double decay) {
        // When attack + decay overlap, the attack branch wins. Example with 0.12/0.30: u = 0.06
        // gives 0.5 and u = 0.85 gives 0.5.
        return u < attack ? smooth(u / attack) : (u > 1.0 - decay ? (1.0 - smooth((u - 1.0 + decay) / decay)) : 1.0);
    }

    // ================================================================
    //  確認用ハーネス
    // ================================================================

    public static void main(String[] args) throws IOException {
        // The output directory is the first argument, or the current directory if none is given.
        String dir = args.length > 0 ? args[0] : ".";

        // コオロギ3匹を25秒。1匹目は8秒後から近づき、4ブロックまで来たら鳴きやむ。
        int n = 25 * SAMPLE_RATE;
        // 25 s is 1,102,500 samples.
        float[] sum = new float[n];
        Cricket[] agents = {new Cricket(0x65), new Cricket(0xCA), new Cricket(0x12F)};
        double[] base = {9.0, 14.0, 19.0};
        // 50 ms blocks. Each cricket adds into the same block in turn.
        int bufN = 2205;
        for (int at = 0; at < n; at += bufN) {
            double t = at / (double) SAMPLE_RATE;
            for (int k = 0; k < agents.length; k++) {
                double dist = base[k];
                if (k == 0) {
                    // Cricket 0 stays at 9 until 8 s, then closes 1.25 blocks/s and reaches 4 at
                    // 12 s. It then stops starting chirps but finishes the current one. Gain is
                    // 0.9/(1 + d/6), so d = 9 gives 0.36 and d = 4 gives 0.54.
                    dist = t < 8.0 ? 9.0 : Math.max(4.0, 9.0 - 5.0 * (t - 8.0) / 4.0);
                    agents[k].setSinging(dist > 4.0);
                }
                agents[k].render(sum, at, Math.min(bufN, n - at), 0.9 / (1.0 + dist / 6.0));
            }
        }
        // The sum is scaled to a peak of 0.5 before writing.
        BubbleWaterSynth.writeWav(dir + "/final_crickets_25s.wav", norm(sum, 0.5));

        // ヤモリ：クリック4回と6回。
        for (int clicks : new int[] {4, 6}) {
            float[] clip = new float[3 * SAMPLE_RATE];
            // A 3 s clip rendered in one call, with seeds 124 and 186.
            new Gecko(clicks * 31, clicks).render(clip, 0, clip.length, 1.0);
            BubbleWaterSynth.writeWav(dir + "/final_gecko_" + clicks + ".wav", norm(clip, 0.5));
        }

        // 残りの音を1つずつ書き出す。
        call(dir, "final_chorus", new Chorus(0x0C000001, 3));
        call(dir, "final_katydid", new Katydid(0xC000002, 3));
        call(dir, "final_rustle", new Rustle(0xC000003, 1.3));
        call(dir, "final_reptile_a", new Reptile(0xC000004));
        call(dir, "final_reptile_b", new Reptile(0xC000007));
        call(dir, "final_canopy", new CanopyShake(0xC000008));
        call(dir, "final_twig_10", new TwigSnap(0xC000009, 10.0));
        call(dir, "final_twig_20", new TwigSnap(0xC00000A, 20.0));
    }

    /**
     * Renders 2205-sample blocks until done or 60 s. A fresh zeroed block is used each time
     * because render adds. The total is a multiple of 2205, so the last block may end in silence.
     */
    private static void call(String dir, String name, Call call) throws IOException {
        List<float[]> chunks = new ArrayList<>();
        int total = 0;
        int buf = 2205;
        while (!call.done() && total < 60 * SAMPLE_RATE) {
            float[] tmp = new float[buf];
            call.render(tmp, 0, buf, 1.0);
            chunks.add(tmp);
            total += buf;
        }
        float[] all = new float[total];
        int at = 0;
        double peak = 0.0;
        for (float[] c : chunks) {
            System.arraycopy(c, 0, all, at, c.length);
            at += c.length;
        }
        for (float v : all) {
            peak = Math.max(peak, Math.abs(v));
        }
        System.out.printf("%s: %.1f 秒 山 %.3f%n", name, total / (double) SAMPLE_RATE, peak);
        BubbleWaterSynth.writeWav(dir + "/" + name + ".wav", all);
    }

    /**
     * Scales in place so the largest absolute sample equals peakAmp, and returns the same array.
     */
    private static float[] norm(float[] clip, double peakAmp) {
        double peak = 0.0;
        for (float v : clip) {
            peak = Math.max(peak, Math.abs(v));
        }
        for (int i = 0; i < clip.length; i++) {
            clip[i] *= (float) (peakAmp / peak);
        }
        return clip;
    }
}
