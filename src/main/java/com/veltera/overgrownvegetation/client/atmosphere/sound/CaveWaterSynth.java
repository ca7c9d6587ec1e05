/*
 * Synthesizes cave and underwater ambience as mono samples at 44.1 kHz. Drip and Creak render a
 * whole one-shot buffer in build(): they lay dry events into a double array, low-pass it, send a
 * scaled copy through CaveReverb, blend dry and wet by distance, then fade the tail and normalize
 * the peak to 0.5. Hum and Underwater are streaming generators whose filter, phase and age fields
 * carry over between render calls, so consecutive blocks continue where the last one stopped. They
 * add into the caller's buffer rather than overwrite it. The static helpers tone, grain, lowpass,
 * fadeOut and normalize serve both one-shots, and main writes each sound to a 16-bit WAV file.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import static com.veltera.overgrownvegetation.client.atmosphere.sound.InsectSynth.envAD;
import static com.veltera.overgrownvegetation.client.atmosphere.sound.InsectSynth.smooth;

import com.veltera.overgrownvegetation.client.atmosphere.sound.InsectSynth.Band;
import com.veltera.overgrownvegetation.client.atmosphere.sound.InsectSynth.Prerendered;
import com.veltera.overgrownvegetation.client.atmosphere.sound.InsectSynth.Rng;
import java.io.File;

public final class CaveWaterSynth {
    public static final int SAMPLE_RATE = 44100;

    private CaveWaterSynth() {}

    /**
     * 钟乳石的滴水.滴上一个水面时脆地一声“咚”;打在岩石上时是一个碎裂的爆裂加几粒次级小碎片;
     * 近的干些、远的经洞混响。
     */
    public static final class Drip extends Prerendered {
        private final int seed;
        private final boolean pool;
        private final double distance;

        public Drip(int seed, boolean pool, double distance) {
            this.seed = seed;
            this.pool = pool;
            this.distance = distance;
        }

        @Override
        float[] build() {
            Rng rng = new Rng(seed);
            int n = (int) (3.0 * SAMPLE_RATE);
            double[] dry = new double[n];
            int drop = (int) (0.02 * SAMPLE_RATE);
            if (pool) {
                double base = 850.0 + 450.0 * rng.next01();
                double sweep = 1.15 + 0.20 * rng.next01();          // 升调,液体滴落的口音
                double decay = 0.009 + 0.003 * rng.next01();
                tone(dry, drop, base, sweep, decay, 0.0025, 1.0);
                tone(dry, drop, base * 2.02, sweep, decay * 0.5, 0.0025, 0.12); // 泛音
                int splash = drop + (int) ((0.10 + 0.05 * rng.next01()) * SAMPLE_RATE);
                tone(dry, splash, 1600.0 + 500.0 * rng.next01(), 1.10, 0.005, 0.002, 0.35);
                grain(dry, drop, 0.003, 2200.0, 1.5, 0.18, rng);     // 撞水面的平扑声
            } else {
                grain(dry, drop, 0.004, 1600.0 + 1200.0 * rng.next01(), 1.6, 1.0, rng); // 岩石的碎裂
                // For a draw between 0 and 1, (int)(r * 2.99) is 0, 1 or 2, giving 3 to 5 chips.
                int chips = 3 + (int) (rng.next01() * 2.99);         // 次级小碎片,散开
                for (int i = 0; i < chips; i++) {
                    int start = drop + (int) ((0.004 + 0.030 * rng.next01()) * SAMPLE_RATE);
                    grain(dry, start, 0.002 + 0.002 * rng.next01(), 2500.0 + 2500.0 * rng.next01(), 2.0,
                            0.15 + 0.20 * rng.next01(), rng);
                }
                tone(dry, drop, 420.0 + 120.0 * rng.next01(), 1.0, 0.006, 0.002, 0.20); // 撞击的共鸣
            }
            // Distance up to 4 leaves wetMix at 1; beyond that it grows linearly. Distance 16
            // gives 4, a 2250 Hz cutoff for both cascaded low-passes, dry gain 0.25 and wet gain
            // (0.55 + 0.4) / 2 = 0.475, against 1.0 and 0.65 at distance 4.
            double wetMix = Math.max(1.0, distance / 4.0);
            double[] tone = lowpass(lowpass(dry, 9000.0 / wetMix), 9000.0 / wetMix);
            double dryGain = 1.0 / wetMix;
            double wetGain = (0.55 + 0.10 * wetMix) / Math.sqrt(wetMix);  // 越远湿声所占比例越大
            double[] source = new double[tone.length];
            for (int i = 0; i < tone.length; i++) {
                source[i] = tone[i] * wetGain;
            }
            // The reverb is fed the already low-passed, wet-scaled signal, and its return is
            // darkened again at 3500 Hz; the 25 ms pre-delay is 1102 samples.
            double[] wet = lowpass(CaveReverb.render(source, 2.4, 1.5, 0.45, 0.025), 3500.0);
            double[] mix = new double[dry.length];
            for (int i = 0; i < dry.length; i++) {
                mix[i] = (tone[i] * dryGain) + wet[i] * 0.9;
            }
            // The last 0.3 s (13230 samples) is faded, then the buffer is rescaled so its loudest
            // sample is 0.5. Distance therefore changes the dry/wet balance and colour but not the
            // final peak.
            return normalize(fadeOut(mix, 0.30), 0.5);
        }
    }

    /**
     * 潮湿岩石受压时的嘎吱声:不规则的脉冲串激励三个共振带通。
     */
    public static final class Creak extends Prerendered {
        private final int seed;
        private final double distance;

        public Creak(int seed, double distance) {
            this.seed = seed;
            this.distance = distance;
        }

        @Override
        float[] build() {
            Rng rng = new Rng(seed);
            // Duration ranges from 2.5 to 4.5 s; the three rates are pulses per second at the
            // start, middle and end of the creak.
            double length = 2.5 + 2.0 * rng.next01();
            double[] rates = {48.0 + 8.0 * rng.next01(), 70.0 + 8.0 * rng.next01(), 50.0 + 8.0 * rng.next01()};
            int n = (int) (length * SAMPLE_RATE);
            // The 3.5 s tail (154350 samples) is appended so the resonators and reverb can ring
            // out; the dry loop below writes only the first n samples, leaving the tail as silent
            // input.
            int tail = (int) (3.5 * SAMPLE_RATE);
            double[] excitation = new double[n];
            // Each pulse is 66 samples wide, about 1.5 ms.
            int burst = (int) (0.0015 * SAMPLE_RATE);
            // t is a double, so fractional pulse spacings accumulate without rounding drift; only
            // the write position start is truncated. At 48 pulses per second the spacing is 44100
            // / 48 = 918.75 samples before jitter.
            for (double t = 0.0; t < n; ) {
                double progress = t / n;
                // 脉冲速率在三个值之间平滑过渡
                double rate;
                // The first half glides from rates[0] toward rates[1] and the second half from
                // rates[1] toward rates[2], with smooth shaping each half.
                if (progress < 0.5) {
                    rate = rates[0] + (rates[1] - rates[0]) * smooth(progress * 2.0);
                } else {
                    rate = rates[1] + (rates[2] - rates[1]) * smooth(progress * 2.0 - 1.0);
                }
                // load scales each pulse's height and jitter stretches or shrinks its gap to the
                // next, so the creak is uneven in both level and timing.
                double load = 1.0 + 0.30 * rng.nextSigned();
                double jitter = 1.0 + 0.07 * rng.nextSigned(); // 挤压点的颤动
                int start = (int) t;
                // The bound start + i < n stops a pulse that begins near the end from writing past
                // the excitation buffer.
                for (int i = 0; i < burst && start + i < n; i++) {
                    // 升余弦形的脉冲,各次强度有些许变化
                    excitation[start + i] += load * (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / burst));
                }
                t += SAMPLE_RATE / rate * jitter;
            }
            // 三个共振带通
            Band resonance1 = new Band(160.0, 5.0);
            Band resonance2 = new Band(380.0, 6.0);
            Band resonance3 = new Band(820.0, 7.0);
            Band restShake = new Band(90.0, 1.2);                // 受力时岩石整体的颤动
            // Random starting phase for the slow force wobble; progress * length is elapsed
            // seconds, so the 1.8 * PI factor makes it a 0.9 Hz sine.
            double lfoPhase = rng.next01() * 2.0 * Math.PI;
            double[] dry = new double[n + tail];
            for (int i = 0; i < n; i++) {
                double progress = (double) i / n;
                // 力度包络,带缓慢的正弦起伏
                double force = envAD(progress, 0.25, 0.3) * (0.85 + 0.15 * Math.sin(1.8 * Math.PI * progress * length + lfoPhase));
                double force_ = excitation[i] * force;
                // The pulses drive the three pitched resonators, while restShake is fed its own
                // Gaussian noise rather than the pulses and follows a separate envelope, adding a
                // low 90 Hz rumble.
                dry[i] = resonance1.band(force_)
                        + 0.8 * resonance2.band(force_)
                        + 0.45 * resonance3.band(force_)
                        + 0.6 * restShake.band(rng.gauss() * 0.15) * envAD(progress, 0.35, 0.35);
            }
            // Distance up to 20 gives wetMix 1. Distance 30 gives 1.5, a cutoff of 1100 /
            // sqrt(1.5) of about 898 Hz, and a dry gain of 0.6 / 1.5 = 0.4, while the reverb
            // return stays unscaled.
            double wetMix = Math.max(1.0, distance / 20.0);
            // 距离越远截止频率越低
            double cutoff = 1100.0 / Math.sqrt(wetMix);
            double[] tone = lowpass(lowpass(dry, cutoff), cutoff);
            double[] source = new double[dry.length];
            for (int i = 0; i < dry.length; i++) {
                source[i] = tone[i] * 0.8;
            }
            double[] wet = lowpass(CaveReverb.render(source, 3.2, 1.8, 0.60, 0.04), 1500.0);
            double[] mix = new double[dry.length];
            for (int i = 0; i < dry.length; i++) {
                // 干声随距离衰减,回声保持
                mix[i] = tone[i] * 0.6 / wetMix + wet[i];
            }
            // The 0.5 s fade falls inside the 3.5 s tail; the peak is then set to 0.5, as in Drip.
            return normalize(fadeOut(mix, 0.5), 0.5);
        }
    }

    /**
     * 洞穴低频嗡鸣:约 55 赫兹的带通噪声与几路微微漂移的正弦,整体随缓慢的呼吸包络起伏。
     */
    public static final class Hum {
        /**
         * Fixed output gain, multiplied with the caller's scale on every sample.
         */
        private static final double OUT = 0.16;
        private final Rng rng;
        private final Band noise1 = new Band(52.0, 10.0);
        private final Band noise2 = new Band(61.0, 10.0);
        private final Band breath = new Band(480.0, 1.5);
        private double drift1;
        private double drift2;
        private double phase1;
        private double phase2;
        private double phase3;
        private double phase4;
        /**
         * Count of samples rendered so far. It is the clock for t and for the 441-sample control
         * step, and it persists across render calls.
         */
        private long age;

        public Hum(int seed) {
            rng = new Rng(seed);
        }

        /**
         * Adds frames samples into output starting at offset, so the caller must clear or pre-fill
         * that region.
         */
        public void render(float[] output, int offset, int frames, double scale) {
            for (int i = 0; i < frames; i++) {
                double t = age / (double) SAMPLE_RATE;
                // Every 441 samples, 100 times a second, each drift takes a leaky random step: the
                // 0.995 factor pulls it back toward zero and Gaussian noise scaled by 0.04 pushes
                // it about.
                if (age % 441 == 0) {
                    drift1 = drift1 * 0.995 + rng.gauss() * 0.04;
                    drift2 = drift2 * 0.995 + rng.gauss() * 0.04;
                }
                // The drifts are clamped to plus or minus 1.5 Hz, so the 55 Hz tone stays between
                // 53.5 and 56.5 Hz.
                double wobble1 = Math.max(-1.5, Math.min(1.5, drift1));
                double wobble2 = Math.max(-1.5, Math.min(1.5, drift2));
                double breathEnv = 0.55 + 0.45 * smooth(0.5 + 0.5 * Math.sin(1.0681415022205298 * t
                        + 0.4 * Math.sin(0.19477874452256716 * t)));
                // Phases are wrapped to 2 pi every sample to stay small and precise over long
                // runs. The fundamentals at 55 and 55.4 Hz beat about 0.4 times a second, plus
                // drift.
                phase1 = (phase1 + 2.0 * Math.PI * (55.0 + wobble1) / SAMPLE_RATE) % (2.0 * Math.PI);
                phase2 = (phase2 + 2.0 * Math.PI * (55.4 + wobble2) / SAMPLE_RATE) % (2.0 * Math.PI);
                // 二次、三次谐波
                phase3 = (phase3 + 2.0 * Math.PI * (55.2 + wobble1) * 2.0 / SAMPLE_RATE) % (2.0 * Math.PI);
                // phase3 runs at twice 55.2 Hz plus wobble1, and phase4 at three times 55.2 Hz
                // plus wobble2, so the harmonics drift along with the fundamentals.
                phase4 = (phase4 + 2.0 * Math.PI * (55.2 + wobble2) * 3.0 / SAMPLE_RATE) % (2.0 * Math.PI);
                // 带通噪声与正弦分量,整体随 breathEnv 起伏
                double sample = 3.0 * noise1.band(rng.gauss())
                        + 3.0 * noise2.band(rng.gauss())
                        + 0.35 * Math.sin(phase1)
                        + 0.30 * Math.sin(phase2)
                        + 0.21 * Math.sin(phase3) * (0.7 + 0.3 * breathEnv)
                        + 0.06 * Math.sin(phase4);
                // The whole mix follows breathEnv, noise included; the second harmonic is weighted
                // by breathEnv a second time above.
                sample *= breathEnv;
                // 仅在包络峰值附近加入中频气息声
                double nearPeak = Math.max(0.0, breathEnv - 0.75) / 0.25;
                // nearPeak is zero while breathEnv is at or below 0.75 and reaches 1 at 1.0, and
                // it is squared. At breathEnv 0.875 it is 0.5, so the breath noise gets a weight
                // of 0.25.
                sample += 0.02 * breath.band(rng.gauss()) * nearPeak * nearPeak;
                output[offset + i] += (float) (sample * OUT * scale);
                age++;
            }
        }
    }

    /**
     * 水下环境声:河流与海两种音色,按 sea 混合,depth 越大越闷。
     */
    public static final class Underwater {
        private static final double OUT_RIVER = 0.066;
        private static final double OUT_SEA = 0.063;
        /**
         * These fields are volatile, so a write from another thread is seen by the next render
         * call, which reads each one once as its target.
         */
        public volatile float sea;
        public volatile float depth;
        private final Rng rng;
        /**
         * pink0 to pink2 are three leaky integrators over the same white sample; summed with a
         * little of that white noise, they tilt Gaussian noise toward a pink-like spectrum.
         */
        private double pink0;
        private double pink1;
        private double pink2;
        /**
         * Three slow random processes that modulate the river level, stepped every 441 samples
         * with leaks of 0.96, 0.948 and 0.936.
         */
        private final double[] turbulence = new double[3];
        private final double[] riverLp = new double[2];
        private final double[] seaLp = new double[2];
        private final double[] bubbleLp = new double[2];
        private double riverHp;
        private double seaHp;
        private final Band deepBand = new Band(38.0, 4.0);
        private final double lfoA;
        private final double lfoB;
        /**
         * Smoothed copies of sea and depth used per sample, so a target change glides in rather
         * than jumping.
         */
        private double seaNow;
        private double depthNow;
        private long age;
        private int nextBubble;
        private double bubbleFreq;
        private double bubbleRise;
        private double bubbleTau;
        private double bubbleGain;
        private double bubblePhase;
        /**
         * Starts at Integer.MAX_VALUE, so no bubble sounds until bubble() schedules one.
         */
        private int bubbleAge = Integer.MAX_VALUE;

        public Underwater(int seed, boolean seaVariant) {
            rng = new Rng(seed);
            sea = seaVariant ? 1.0f : 0.0f;
            // seaNow starts equal to sea, so a new instance begins fully on its chosen timbre
            // instead of gliding in from river.
            seaNow = sea;
            lfoA = rng.next01() * 2.0 * Math.PI;
            lfoB = rng.next01() * 2.0 * Math.PI;
        }

        public void render(float[] output, int offset, int frames, double scale) {
            // The field sea is read here because the local sea declared inside the loop hides it
            // there.
            double seaTarget = sea;
            double depthTarget = depth;
            // One-pole coefficients are alpha = 1 - exp(-2 pi fc / 44100); at 520 Hz this is about
            // 0.0714.
            double riverAlpha = 1.0 - Math.exp(-2.0 * Math.PI * 520.0 / SAMPLE_RATE);
            double seaAlpha = 1.0 - Math.exp(-2.0 * Math.PI * 300.0 / SAMPLE_RATE);
            double bubbleAlpha = 1.0 - Math.exp(-2.0 * Math.PI * 900.0 / SAMPLE_RATE);
            double riverHpAlpha = 1.0 - Math.exp(-2.0 * Math.PI * 40.0 / SAMPLE_RATE);
            double seaHpAlpha = 1.0 - Math.exp(-2.0 * Math.PI * 25.0 / SAMPLE_RATE);
            for (int i = 0; i < frames; i++) {
                if (age % 441 == 0) {
                    // Each 441-sample step closes 5% of the remaining gap, a time constant of
                    // about 20 steps, or 0.2 s.
                    seaNow += (seaTarget - seaNow) * 0.05;
                    depthNow += (depthTarget - depthNow) * 0.05;
                    for (int k = 0; k < 3; k++) {
                        turbulence[k] = turbulence[k] * (0.96 - 0.012 * k) + rng.gauss() * 0.06;
                    }
                }
                double t = age / (double) SAMPLE_RATE;
                double pinkWhite = rng.gauss();
                pink0 = 0.99765 * pink0 + pinkWhite * 0.0990460;
                pink1 = 0.96300 * pink1 + pinkWhite * 0.2965164;
                pink2 = 0.57000 * pink2 + pinkWhite * 1.0526913;
                double pink = pink0 + pink1 + pink2 + pinkWhite * 0.1848;

                // 越深截止越低
                double depthCut = 1.0 - 0.25 * depthNow;
                // The turbulence sum is clamped to plus or minus 0.4, so the river level swings by
                // at most 40% around the pink level.
                double turbulenceMix = Math.max(-0.4, Math.min(0.4,
                        turbulence[0] + 0.7 * turbulence[1] + 0.5 * turbulence[2]));
                double riverHead = pink * (1.0 + turbulenceMix);
                // depthCut multiplies alpha, so depth 1 lowers each stage's coefficient to 75% and
                // dulls the sound; the sea path uses the same factor.
                riverLp[0] += (riverHead - riverLp[0]) * riverAlpha * depthCut;
                riverLp[1] += (riverLp[0] - riverLp[1]) * riverAlpha * depthCut;
                // bubble() runs every sample even when the river weight is zero, so bubble timing
                // keeps going whatever the mix.
                double riverSignal = riverLp[1] + 0.25 * bubble(bubbleAlpha);
                // Subtracting a 40 Hz one-pole low-pass from the signal acts as a high-pass that
                // strips DC and sub-bass drift; the sea path does the same at 25 Hz.
                riverHp += (riverSignal - riverHp) * riverHpAlpha;
                double river = riverSignal - riverHp;

                // 海:两路慢速正弦调制的噪声,加上低频带通
                double lapping = 0.5654866776461628 * t; // 2pi * 0.09 赫兹
                double surge = 1.4451326206513049 * t;   // 2pi * 0.23 赫兹
                // The 0.09 Hz lapping swings the noise level by 30% and the 0.23 Hz surge by 8%,
                // and lfoA and lfoB randomize each instance's phases. The 38 Hz band adds a rumble
                // that follows the lapping, one radian ahead.
                double seaHead = pink * (1.0 + 0.30 * Math.sin(lapping + lfoA)
                        + 0.08 * Math.sin(surge + lfoB))
                        + 4.0 * deepBand.band(rng.gauss()) * (0.8 + 0.2 * Math.sin(lapping + lfoA + 1.0));
                seaLp[0] += (seaHead - seaLp[0]) * seaAlpha * depthCut;
                seaLp[1] += (seaLp[0] - seaLp[1]) * seaAlpha * depthCut;
                seaHp += (seaLp[1] - seaHp) * seaHpAlpha;
                double sea = seaLp[1] - seaHp; // 低域颤动

                // Crossfade by seaNow: 0 is pure river, 1 is pure sea, and each side has its own
                // output gain.
                double mix = river * OUT_RIVER * (1.0 - seaNow) + sea * OUT_SEA * seaNow;
                output[offset + i] += (float) (mix * scale);
                age++;
            }
        }

        /**
         * Produces one sample of the bubble layer per call, low-passed twice at 900 Hz, with
         * bubbles arriving at random, three per second on average.
         */
        private double bubble(double alpha) {
            nextBubble--;
            if (nextBubble <= 0) {
                // Exponential waiting time with a mean of 1/3 s. The 0.999 factor keeps the log
                // argument at least 0.001, capping the wait near 2.3 s (about 101500 samples), and
                // the +1 ensures at least one sample. The first call triggers at once, because
                // nextBubble starts at 0.
                nextBubble = (int) (-Math.log(1.0 - 0.999 * rng.next01()) / 3.0 * SAMPLE_RATE) + 1;
                bubbleFreq = 450.0 + 250.0 * rng.next01();
                bubbleRise = 1.12;
                bubbleTau = 0.015;
                bubbleGain = 0.5 + 0.5 * rng.next01();
                bubbleAge = 0;
            }
            double sample = 0.0;
            // A bubble sounds for 7 tau, 0.105 s or about 4630 samples; the layer is then silent
            // until the next trigger.
            if (bubbleAge < bubbleTau * 7.0 * SAMPLE_RATE) {
                double t = bubbleAge / (double) SAMPLE_RATE;
                // Pitch glides from bubbleFreq toward 12% higher with time constant 3 tau (45 ms),
                // while amplitude decays with tau (15 ms) after being ramped in by smooth(t /
                // 0.003).
                double freq = bubbleFreq * (1.0 + (bubbleRise - 1.0) * (1.0 - Math.exp(-t / (bubbleTau * 3.0))));
                // bubblePhase is not reset between bubbles, so each new bubble starts at whatever
                // phase the last one ended on.
                bubblePhase += 2.0 * Math.PI * freq / SAMPLE_RATE;
                sample = bubbleGain * smooth(t / 0.003) * Math.exp(-t / bubbleTau) * Math.sin(bubblePhase);
                bubbleAge++;
            }
            bubbleLp[0] += (sample - bubbleLp[0]) * alpha;
            bubbleLp[1] += (bubbleLp[0] - bubbleLp[1]) * alpha;
            return bubbleLp[1];
        }
    }

    // 带音高滑移的衰减正弦.
    static void tone(double[] buffer, int start, double base, double sweep,
                     double decay, double attack, double level) {
        // The tone lasts 7 decay time constants; decay 0.009 gives 2778 samples. Frequency starts
        // at base and approaches base * sweep with time constant 3 * decay, and phase is
        // accumulated so the glide has no jumps. Writes stop at the end of the buffer.
        double phase = 0.0;
        for (int i = 0, n = (int) (decay * 7.0 * SAMPLE_RATE); i < n && start + i < buffer.length; i++) {
            double t = i / (double) SAMPLE_RATE;
            double frequency = base * (1.0 + (sweep - 1.0) * (1.0 - Math.exp(-t / (decay * 3.0))));
            phase += 2.0 * Math.PI * frequency / SAMPLE_RATE;
            buffer[start + i] += level * smooth(t / attack) * Math.exp(-t / decay) * Math.sin(phase);
        }
    }

    // 一段加窗的带通噪声颗粒.
    static void grain(double[] buffer, int start, double duration, double frequency,
                      double q, double level, Rng rng) {
        Band band = new Band(frequency, q);
        // The Hann window covers n samples (at least 2), but the loop runs 3n, feeding the
        // band-pass zero for 2n more samples so it can ring out. Duration 0.003 gives n = 132 and
        // 396 written samples.
        int n = Math.max(2, (int) (duration * SAMPLE_RATE));
        for (int i = 0; i < n * 3 && start + i < buffer.length; i++) {
            double progress = (double) i / n;
            double envelope = progress < 1.0 ? 0.5 - 0.5 * Math.cos(2.0 * Math.PI * progress) : 0.0;
            buffer[start + i] += level * band.band(rng.gauss() * envelope) * 3.0;
        }
    }

    // 一阶低通.
    static double[] lowpass(double[] input, double cutoff) {
        // A 9000 Hz cutoff gives alpha of about 0.72. The state starts at 0, so each call filters
        // from silence and returns a new array, leaving input as it was.
        double alpha = 1.0 - Math.exp(-2.0 * Math.PI * cutoff / SAMPLE_RATE);
        double state = 0.0;
        double[] output = new double[input.length];
        for (int i = 0; i < input.length; i++) {
            state += (input[i] - state) * alpha;
            output[i] = state;
        }
        return output;
    }

    static double[] fadeOut(double[] samples, double seconds) {
        // Multiplies the last fade samples in place by smooth(i / fade), where i counts backward
        // from the final sample. fade is capped at the length, and a zero fade skips the loop, so
        // no division by zero occurs.
        int fade = Math.min(samples.length, (int) (seconds * SAMPLE_RATE));
        for (int i = 0; i < fade && i < samples.length; i++) {
            samples[samples.length - 1 - i] *= smooth(i / (double) fade);
        }
        return samples;
    }

    static float[] normalize(double[] source, double peak) {
        // Starting max at 1e-9 stops a silent buffer from dividing by zero. The loudest sample is
        // scaled to exactly peak, and the result is a new float array.
        double max = 1.0E-9;
        for (double sample : source) {
            max = Math.max(max, Math.abs(sample));
        }
        float[] output = new float[source.length];
        for (int i = 0; i < source.length; i++) {
            output[i] = (float) (source[i] * peak / max);
        }
        return output;
    }

    /**
     * Freeverb 风格的混响:并联梳状滤波器后接串联全通滤波器,带预延迟。
     */
    static final class CaveReverb {
        private static final int[] COMBS = {1557, 1617, 1491, 1422, 1277, 1356, 1188, 1116};
        private static final int[] ALLPASS = {556, 441, 341, 225};

        /**
         * Eight parallel combs, each delayed by its length times size, are summed and then passed
         * through four allpasses in series. The 0.125 factor divides by the eight combs. Output
         * length equals input length, so the tail must fit in the given buffer.
         */
        static double[] render(double[] dry, double decaySeconds, double size,
                               double damping, double preDelaySeconds) {
            int n = dry.length;
            int preDelay = (int) (preDelaySeconds * SAMPLE_RATE);
            double[] output = new double[n];
            for (int combLength : COMBS) {
                int m = (int) (combLength * size);
                // Feedback is chosen so a signal circling the comb drops 60 dB in decaySeconds.
                // With comb 1557 and size 1.5, m = 2335, and decay 2.4 s gives 10^(-3 * 2335 /
                // 105840), about 0.859.
                double feedback = Math.pow(10.0, -3.0 * m / (decaySeconds * SAMPLE_RATE));
                double[] buffer = new double[m];
                double filter = 0.0;
                int index = 0;
                for (int i = 0; i < n; i++) {
                    // Pre-delay shifts the input by preDelay samples, 1102 at 25 ms.
                    double input = i - preDelay >= 0 ? dry[i - preDelay] : 0.0;
                    // The delayed value is read before its slot is overwritten, so each comb
                    // delays by exactly m samples.
                    double delayed = buffer[index];
                    // damping sets the feedback low-pass: 0.45 keeps 55% of the new value, and
                    // higher damping darkens the tail faster.
                    filter = delayed * (1.0 - damping) + filter * damping; // 阻尼:反馈里的一阶低通
                    buffer[index] = input + filter * feedback;
                    index = (index + 1) % m;
                    output[i] += delayed;
                }
            }
            for (int allpassLength : ALLPASS) {
                int m = (int) (allpassLength * size);
                double[] buffer = new double[m];
                int index = 0;
                for (int i = 0; i < n; i++) {
                    double delayed = buffer[index];
                    // Allpass with gain 0.5: the output is the delayed value minus the input, and
                    // the buffer stores the input plus half the delayed value.
                    double value = -output[i] + delayed;
                    buffer[index] = output[i] + delayed * 0.5;
                    index = (index + 1) % m;
                    output[i] = value;
                }
            }
            for (int i = 0; i < n; i++) {
                output[i] *= 0.125;
            }
            return output;
        }
    }

    public static void main(String[] args) throws java.io.IOException {
        // Output goes to the directory given as the first argument, or to the current directory.
        File outputDir = new File(args.length > 0 ? args[0] : ".");
        write(new File(outputDir, "game_drip_pool_4.wav"), all(new Drip(11, true, 4)));
        write(new File(outputDir, "game_drip_pool_16.wav"), all(new Drip(12, true, 16)));
        write(new File(outputDir, "game_drip_rock_12.wav"), all(new Drip(13, false, 12)));
        write(new File(outputDir, "game_creak_30.wav"), all(new Creak(14, 30)));
        int frames = SAMPLE_RATE * 20;
        float[] hum = new float[frames];
        new Hum(15).render(hum, 0, frames, 1.0);
        write(new File(outputDir, "game_hum.wav"), hum);
        float[] river = new float[frames];
        Underwater river_ = new Underwater(16, false);
        // The streaming generators are driven in 6615-sample blocks (0.15 s), so state is carried
        // across calls. 882000 frames give 133 full blocks and a last one of 2205.
        for (int i = 0; i < frames; i += 6615) {
            river_.render(river, i, Math.min(6615, frames - i), 1.0);
        }
        write(new File(outputDir, "game_river.wav"), river);
        float[] sea = new float[frames];
        Underwater sea_ = new Underwater(17, true);
        for (int i = 0; i < frames; i += 6615) {
            sea_.render(sea, i, Math.min(6615, frames - i), 1.0);
        }
        write(new File(outputDir, "game_sea.wav"), sea);
    }

    /**
     * Pulls 4410-sample blocks (0.1 s) until the call reports done or 30 s is reached. The length
     * is therefore a multiple of 4410 and can run past the sound by part of a block.
     */
    private static float[] all(InsectSynth.Call call) {
        java.util.List<float[]> blocks = new java.util.ArrayList<>();
        int total = 0;
        while (!call.done() && total < SAMPLE_RATE * 30) {
            float[] block = new float[4410];
            call.render(block, 0, block.length, 1.0);
            blocks.add(block);
            total += block.length;
        }
        float[] output = new float[total];
        int offset = 0;
        for (float[] block : blocks) {
            System.arraycopy(block, 0, output, offset, block.length);
            offset += block.length;
        }
        return output;
    }

    private static void write(File target, float[] samples) throws java.io.IOException {
        double max = 0.0;
        for (float sample : samples) {
            max = Math.max(max, Math.abs(sample));
        }
        // Prints the file name, duration in seconds and peak absolute sample before writing.
        System.out.printf("%s: %.1f 秒 山 %.3f%n", target.getName(), samples.length / (double) SAMPLE_RATE, max);
        // Writes a mono 16-bit PCM WAV with a 44-byte header. DataOutputStream writes big-endian,
        // so each header field and sample is byte-reversed into the little-endian order WAV uses.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.BufferedOutputStream(new java.io.FileOutputStream(target)))) {
            int data = samples.length * 2;
            out.writeBytes("RIFF");
            // The RIFF size counts the 36 header bytes after this field plus the data bytes.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // Byte rate is 44100 * 2 and block align is 2, for one 2-byte channel.
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            for (float sample : samples) {
                // Samples are clamped to [-1, 1] and scaled by 32767, so a 0.5 peak becomes 16384.
                out.writeShort(Short.reverseBytes((short)
                        Math.round(Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE)));
            }
        }
    }
}
