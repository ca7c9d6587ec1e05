/*
 * Generates mono water audio on the fly. render works in blocks of up to 64 frames. At each block
 * it glides flow and level toward their targets, draws slow turbulence, spawns stream bubbles at a
 * fluctuating rate and occasionally starts a lap swell with its own bubble cluster. Then, per
 * sample, it sums the damped-sine bubbles and band-filtered noise, crossfades the stream and lap
 * halves by flow, and smooths the result through a one-pole lowpass. Each instance keeps its state
 * between calls, so successive render calls form one continuous signal. The normalisation factors
 * are static and shared, and calibrate re-measures them with the same code path; main renders to a
 * WAV file.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 水の音をサンプル単位で合成する。
 *
 * 流れ (stream) 側は連続して湧く泡とノイズ床、打ち寄せ (lap) 側は間欠的なうねりと泡の塊で、
 * flow に応じて両者を混ぜる。各材料は正規化係数で大きさをそろえてある。
 */
public final class BubbleWaterSynth {

    /**
     * Every time value in seconds is turned into samples, or the reverse, with this rate.
     */
    public static final int SAMPLE_RATE = 44100;

    /**
     * Control values (smoothing, turbulence, spawning, lap scheduling, bubble cleanup) change only
     * once per block, never per sample.
     */
    public static final int BLOCK = 64;

    /**
     * Output RMS at level 1 once the norms are correct. measure divides by it to report the result
     * in those units.
     */
    private static final double OUTPUT_RMS = 0.08;
    private static final double TWO_PI = Math.PI * 2;
    /**
     * When the table is full, addBubble silently drops the new bubble.
     */
    private static final int MAX_BUBBLES = 128;

    /* 正規化係数。calibrate() で測り直せる。 */
    static double BED_UNIT = 13.8748;
    static double LO_UNIT = 13.5179;
    static double MID_UNIT = 7.2221;

    /**
     * RMS of stream bubbles alone. Scaling the noise bed by it keeps the bed at a fixed ratio to
     * the bubbles.
     */
    static double STREAM_BUBBLE_RMS = 0.2455;

    /**
     * Reciprocals of the measured RMS of the stream mix at flow 1 and the lap mix at flow 0.
     */
    static double STREAM_NORM = 3.6182;
    static double LAP_NORM = 2.6537;

    /**
     * 32-bit xorshift state. A state of zero would stay zero forever, which is why the constructor
     * replaces a seed of 0.
     */
    private int rng;

    /** ブロックごとに平滑化した流れ量と音量。 */
    private double flow;
    private double level;
    /**
     * The first render jumps straight to the requested flow and level instead of gliding up from
     * 0.
     */
    private boolean primed;

    /* 泡の状態 */
    private final double[] bF = new double[MAX_BUBBLES];
    private final double[] bRise = new double[MAX_BUBBLES];
    private final double[] bDecay = new double[MAX_BUBBLES];
    private final double[] bEnv = new double[MAX_BUBBLES];
    private final double[] bPhase = new double[MAX_BUBBLES];
    private final int[] bAge = new int[MAX_BUBBLES];
    private final int[] bLen = new int[MAX_BUBBLES];
    private final int[] bDelay = new int[MAX_BUBBLES];
    private final double[] bAmp = new double[MAX_BUBBLES];
    private final boolean[] bLap = new boolean[MAX_BUBBLES];
    private int bubbles;

    /** ノイズ床用のバンドパス。 */
    private final Svf bed = new Svf();
    private final Svf lo = new Svf();
    private final Svf mid = new Svf();

    /** ゆっくり揺らぐ乱れ。泡の発生頻度とノイズ床の強さを揺らす。 */
    private final Slow turb1 = new Slow(1.2);
    private final Slow turb2 = new Slow(0.3);

    /**
     * Carries the fractional bubble count from one block to the next, so the rate stays right even
     * when a block spawns less than one bubble.
     */
    private double carry;
    private int lapWait;
    /**
     * Counts samples since the current swell began, or is -1 while no swell is sounding.
     */
    private int lapAge = -1;
    private double lapGain;
    private double lapRise;
    private double lapFall;
    /**
     * State of the output lowpass, kept across render calls.
     */
    private double soft;

    public BubbleWaterSynth(final int seed) {
        this.rng = seed == 0 ? 0x2545_F491 : seed;
        this.bed.set(380.0, 0.6);
        this.lo.set(260.0, 0.9);
        this.mid.set(700.0, 1.2);
        // The first swell is due 0.4 to 1.4 s after construction, which is 17640 to 61740 samples.
        this.lapWait = (int) (SAMPLE_RATE * (0.4 + 1.0 * this.next01()));
    }

    /**
     * @param out  出力先 (モノラル、上書き)
     * @param count  この呼び出しで処理するフレーム数。
     */
    public void render(final float[] out, final int offset, final int count,
                       final double flow, final double level) {
        // The out array is overwritten from offset to offset+count, and count may be any size,
        // including one that is not a multiple of BLOCK.
        if (!primed) {
            this.flow = flow;
            this.level = level;
            primed = true;
        }
        for (int start = 0; start < count; start += BLOCK) {
            final int n = Math.min(BLOCK, count - start);
            /* 流れ量と音量を時定数 0.3 秒で追従させる */
            final double alpha = 1.0 - Math.exp(-n / 13230.0);
            this.flow += (flow - this.flow) * alpha;
            this.level += (level - this.level) * alpha;

            // Equal-power crossfade: for flow in [0,1], sStream² + sLap² = 1. At flow 0.5 both
            // weights are about 0.707.
            final double sStream = Math.sqrt(Math.max(0.0, this.flow));
            final double sLap = Math.sqrt(Math.max(0.0, 1.0 - this.flow));
            final double t1 = turb1.next(n);
            final double t2 = turb2.next(n);
            // With t1 and t2 in [-1,1], gSt spans 0 to 2 before its floor of 0.15, and gLo spans
            // 0.2 to 1.8.
            final double gSt = Math.max(0.15, 1.0 + 0.6 * t1 + 0.4 * t2);
            final double gLo = Math.max(0.2, 1.0 + 0.5 * t1 + 0.3 * t2);

            /* 流れ側の泡: 発生頻度は乱れで揺らぐ */
            if (sStream > 0.01) {
                // At gSt = 1 this is 170 bubbles per second, about 0.25 per 64-frame block. Each
                // new bubble gets a random delay within the block, so the onsets do not line up on
                // block edges.
                carry += 170.0 * gSt * n / SAMPLE_RATE;
                while (carry >= 1.0) {
                    carry -= 1.0;
                    final double r = radius(0.9, 6.0, 2.2);
                    // Frequency falls as radius grows: r = 2 gives 1630 Hz. Amplitude grows with
                    // radius, scaled by a random 0.4 to 1.0.
                    addBubble(3260.0 / r, 0.25 * r * (0.4 + 0.6 * next01()),
                            (int) (next01() * n), false);
                }
            } else {
                carry = 0.0;
            }

            /* 打ち寄せ: 間隔をおいて、うねりと泡の塊を鳴らす */
            if (sLap > 0.01) {
                // The countdown runs only while the lap side is audible. A new swell restarts
                // lapAge even if the previous one is still decaying.
                if ((lapWait -= n) <= 0) {
                    lapAge = 0;
                    lapGain = 0.6 + 0.4 * next01();
                    lapRise = 0.12 + 0.08 * next01();
                    lapFall = 0.35 + 0.3 * next01();
                    // next01 lies in [0,1), so each swell brings 1 to 4 bubbles.
                    final int lapBubbles = 1 + (int) (next01() * 4.0);
                    for (int b = 0; b < lapBubbles; b++) {
                        final double r = radius(1.5, 7.0, 1.8);
                        /* 泡はうねりの立ち上がりの終わりごろに鳴らす */
                        final int delay = (int) ((lapRise * 0.8 + 0.12 * next01()) * SAMPLE_RATE);
                        addBubble(3260.0 / r, lapGain * (0.9 + 0.6 * next01()), delay, true);
                    }
                    // The next swell is due 1.3 to 3.5 s later.
                    lapWait = (int) (SAMPLE_RATE * (1.3 + 2.2 * next01()));
                }
            }

            final double out0 = OUTPUT_RMS * this.level;
            /* 出力の一次ローパス (カットオフは流れ量で 5000〜7000 Hz) */
            final double aS = 1.0 - Math.exp(-TWO_PI * (5000.0 + 2000.0 * this.flow) / SAMPLE_RATE);
            for (int i = 0; i < n; i++) {
                final double x = nextSigned();
                double stream = 0.0;
                double lapSum = 0.0;
                for (int j = 0; j < bubbles; j++) {
                    // A delayed bubble only counts down; its age, phase and envelope do not
                    // advance until its delay runs out.
                    if (bDelay[j] > 0) {
                        bDelay[j]--;
                        continue;
                    }
                    final double s = sample(j);
                    if (bLap[j]) {
                        lapSum += s;
                    } else {
                        stream += s;
                    }
                }
                /* ノイズ床 */
                final double bedS = bed.band(x) * BED_UNIT;
                final double loS = lo.band(x) * LO_UNIT;
                final double midS = mid.band(x) * MID_UNIT;
                /* 流れ側: 泡の上に乱れで揺らぐノイズ床を重ねる */
                stream = (stream + bedS * STREAM_BUBBLE_RMS * 0.55 * gLo) * STREAM_NORM;
                /* 打ち寄せのうねりのエンベロープ */
                double lap = 0.0;
                if (lapAge >= 0) {
                    final double t = (double) lapAge / SAMPLE_RATE;
                    // Raised-cosine rise over lapRise, then exponential fall with time constant
                    // lapFall. The swell is switched off after four time constants, when the
                    // envelope is near e^-4 ≈ 0.018.
                    lap = t < lapRise ? 0.5 - 0.5 * Math.cos(Math.PI * t / lapRise)
                            : Math.exp(-(t - lapRise) / lapFall);
                    lapAge++;
                    if (t > lapRise + 4 * lapFall) {
                        lapAge = -1;
                    }
                }
                // The lap half adds the swell-shaped lo/mid noise, the lap bubbles and a quiet
                // constant lo floor (0.04), all scaled by LAP_NORM.
                final double target = (sStream * stream
                        + sLap * ((lapGain * lap * (loS + 0.45 * midS)
                        + lapSum + 0.04 * loS) * LAP_NORM)) * out0;
                soft += (target - soft) * aS;
                out[offset + start + i] = (float) soft;
            }
            // Dead bubbles are removed only at block ends, so a bubble can play up to one block
            // past its length.
            removeDead();
        }
    }

    /**
     * Age is post-incremented, frequency rises linearly with age, and a 66-sample (about 1.5 ms)
     * raised-cosine fade-in multiplies the exponential envelope.
     */
    private double sample(final int b) {
        final int age = bAge[b]++;
        final double f = bF[b] * (1.0 + bRise[b] * age);
        bPhase[b] += TWO_PI * f / SAMPLE_RATE;
        final double trans = age < 66 ? 0.5 - 0.5 * Math.cos(Math.PI * age / 66.0) : 1.0;
        final double y = bAmp[b] * trans * bEnv[b] * Math.sin(bPhase[b]);
        bEnv[b] *= bDecay[b];
        return y;
    }

    private void addBubble(final double f, final double amp, final int delay, final boolean lap) {
        if (bubbles >= MAX_BUBBLES) {
            return;
        }
        /* 周波数に応じた減衰率。周波数は減衰に合わせてわずかに上がる。 */
        final double decay = 0.043 * f + 0.0014 * Math.pow(f, 1.5);
        final int i = bubbles++;
        bF[i] = f;
        bRise[i] = 0.10 * decay / SAMPLE_RATE;
        bDecay[i] = Math.exp(-decay / SAMPLE_RATE);
        bEnv[i] = 1.0;
        bPhase[i] = 0.0;
        bAge[i] = 0;
        bLen[i] = (int) Math.min(6.0 * SAMPLE_RATE / decay, SAMPLE_RATE * 0.25);
        bDelay[i] = delay;
        bAmp[i] = amp;
        bLap[i] = lap;
    }

    /**
     * Stable in-place compaction: survivors keep their order, and a bubble dies once its age
     * reaches its length. Delayed bubbles still have age 0, so they survive.
     */
    private void removeDead() {
        int write = 0;
        for (int read = 0; read < bubbles; read++) {
            if (bAge[read] >= bLen[read]) {
                continue;
            }
            if (write != read) {
                bF[write] = bF[read];
                bRise[write] = bRise[read];
                bDecay[write] = bDecay[read];
                bEnv[write] = bEnv[read];
                bPhase[write] = bPhase[read];
                bAge[write] = bAge[read];
                bLen[write] = bLen[read];
                bDelay[write] = bDelay[read];
                bAmp[write] = bAmp[read];
                bLap[write] = bLap[read];
            }
            write++;
        }
        bubbles = write;
    }

    /** lo〜hi のべき分布 (指数 p) から半径を引く。p が大きいほど小さな泡が多い。 */
    private double radius(final double lo, final double hi, final double p) {
        final double a = Math.pow(lo, 1.0 - p);
        final double b = Math.pow(hi, 1.0 - p);
        return Math.pow(a + (b - a) * next01(), 1.0 / (1.0 - p));
    }

    private double next01() {
        return (nextSigned() + 1.0) * 0.5;
    }

    /**
     * Xorshift with shifts 13, 17 and 5 on an int that wraps around. Dividing by 2^31 maps the
     * result into [-1, 1).
     */
    private double nextSigned() {
        rng ^= rng << 13;
        rng ^= rng >>> 17;
        rng ^= rng << 5;
        return rng * (1.0 / 2147483648.0);
    }

    /** 状態変数フィルタ。band() はバンドパス出力を返す。 */
    private static final class Svf {

        private double a1;
        private double a2;
        private double a3;
        private double ic1;
        private double ic2;

        /**
         * g = tan(π·f/fs) is the trapezoidal-integrator gain. Clamping f to 0.45·fs keeps tan
         * finite.
         */
        void set(final double freq, final double q) {
            final double g = Math.tan(Math.PI * Math.min(freq, SAMPLE_RATE * 0.45) / SAMPLE_RATE);
            a1 = 1.0 / (1.0 + g * (g + 1.0 / q));
            a2 = g * a1;
            a3 = g * a2;
        }

        double band(final double v) {
            final double v3 = v - ic2;
            final double v1 = a1 * ic1 + a2 * v3;
            final double v2 = ic2 + a2 * ic1 + a3 * v3;
            ic1 = 2.0 * v1 - ic1;
            ic2 = 2.0 * v2 - ic2;
            return v1;
        }
    }

    /** 二段の一次ローパスで平滑化したノイズ。標準偏差で割っておおよそ -1〜1 に収める。 */
    private final class Slow {

        private final double rate;
        private double s1;
        private double s2;

        Slow(final double ratePerSecond) {
            this.rate = ratePerSecond;
        }

        double next(final int n) {
            // alpha depends on n, so the smoothing rate in Hz stays the same for short final
            // blocks.
            final double alpha = 1.0 - Math.exp(-TWO_PI * rate * n / SAMPLE_RATE);
            s1 += (nextSigned() - s1) * alpha;
            s2 += (s1 - s2) * alpha;
            final double a = 1.0 - alpha;
            // Approximate stationary standard deviation of s2 when the input is uniform noise of
            // variance 1/3. Dividing by it and scaling by 0.45 puts most values well inside [-1,
            // 1] before the clamp.
            final double sd = Math.sqrt(alpha * (1.0 + a * a) / Math.pow(2.0 - alpha, 3.0) / 3.0);
            return Math.max(-1.0, Math.min(1.0, s2 * 0.45 / Math.max(sd, 1.0e-9)));
        }
    }

    /*
     * 単体で WAV に書き出す。
     *   java BubbleWaterSynth [file] [flow] [seconds]
     *   java BubbleWaterSynth calibrate    <- 正規化係数を測り直す
     */
    public static void main(final String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("calibrate")) {
            calibrate();
            return;
        }
        final String path = args.length > 0 ? args[0] : "water.wav";
        final double flow = args.length > 1 ? Double.parseDouble(args[1]) : 1.0;
        final int total = (int) ((args.length > 2 ? Double.parseDouble(args[2]) : 10.0) * SAMPLE_RATE);

        final float[] pcm = new float[total];
        final BubbleWaterSynth water = new BubbleWaterSynth(12345);
        // Rendering in 6615-frame chunks (0.15 s) exercises the same partial-block path that
        // streamed playback uses.
        for (int pos = 0; pos < total; pos += 6615) {
            water.render(pcm, pos, Math.min(6615, total - pos), flow, 1.0);
        }
        // Applies a raised-cosine fade of up to 0.4 s at both ends.
        final int fade = Math.min((int) (0.4 * SAMPLE_RATE), total);
        for (int i = 0; i < fade; i++) {
            final double w = 0.5 - 0.5 * Math.cos(Math.PI * i / fade);
            pcm[i] *= (float) w;
            pcm[total - 1 - i] *= (float) w;
        }

        // The printout reports peak, RMS, peak-to-RMS ratio and the largest sample-to-sample step,
        // measured after the fades.
        double peak = 0.0;
        double sq = 0.0;
        double jump = 0.0;
        for (int i = 0; i < total; i++) {
            peak = Math.max(peak, Math.abs(pcm[i]));
            sq += pcm[i] * pcm[i];
            if (i > 0) {
                jump = Math.max(jump, Math.abs(pcm[i] - pcm[i - 1]));
            }
        }
        final double rms = Math.sqrt(sq / total);
        System.out.printf("%s flow %.2f: 山 %.3f / RMS %.4f(%.1f dBFS)"
                        + "/ 山 ÷ RMS %.2f = %.1f dB / 隣との差の最大 %.4f(RMS の %.1f 倍)%n",
                path, flow, peak, rms, 20 * Math.log10(rms),
                peak / rms, 20 * Math.log10(peak / rms), jump, jump / rms);
        writeWav(path, pcm);
    }

    /**
     * Writes a 44-byte canonical header for 16-bit mono PCM: the RIFF size is 36 plus the data
     * bytes, the byte rate is rate·2 and the block align is 2. Samples are clamped to [-1, 1] and
     * scaled by 32767.
     */
    static void writeWav(final String path, final float[] pcm) throws IOException {
        final int n = pcm.length;
        final ByteBuffer b = ByteBuffer.allocate(44 + n * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (final float v : pcm) {
            b.putShort((short) Math.round(Math.max(-1f, Math.min(1f, v)) * 32767f));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
        }
    }

    /* ―― 較正 ――――――――――――――――――――――――――――――――――― */

    /*
     * 60 秒ぶん鳴らして各正規化係数を測り直し、表示する。
     */
    private static void calibrate() {
        // Band RMS is measured by driving fresh filters directly with the generator's noise, the
        // same input render feeds them.
        final int n = 60 * SAMPLE_RATE;
        final BubbleWaterSynth m = new BubbleWaterSynth(777);
        double sb = 0.0;
        double slo = 0.0;
        double smid = 0.0;
        for (int i = 0; i < n; i++) {
            final double x = m.nextSigned();
            final double b = m.bed.band(x);
            final double lo = m.lo.band(x);
            final double mid = m.mid.band(x);
            sb += b * b;
            slo += lo * lo;
            smid += mid * mid;
        }
        BED_UNIT = 1.0 / Math.sqrt(sb / n);
        LO_UNIT = 1.0 / Math.sqrt(slo / n);
        MID_UNIT = 1.0 / Math.sqrt(smid / n);
        // Each measurement below reads the static factors set before it, so this order matters.
        // The norms start at 1, so each measure returns a raw RMS.
        STREAM_NORM = 1.0;
        LAP_NORM = 1.0;
        /* 泡だけの RMS を測るため、いったんノイズ床を切る */
        STREAM_BUBBLE_RMS = 0.0;
        // Measured at flow 1 with the bed weight at zero, so it captures stream bubbles alone. The
        // next call adds the bed back in to derive STREAM_NORM.
        STREAM_BUBBLE_RMS = measure(1.0);
        STREAM_NORM = 1.0 / measure(1.0);
        LAP_NORM = 1.0 / measure(0.0);
        System.out.printf("BED_UNIT %.4f / LO_UNIT %.4f / MID_UNIT %.4f"
                        + " / STREAM_BUBBLE_RMS %.4f / STREAM_NORM %.4f / LAP_NORM %.4f%n",
                BED_UNIT, LO_UNIT, MID_UNIT,
                STREAM_BUBBLE_RMS, STREAM_NORM, LAP_NORM);
    }

    /**
     * A fixed seed makes every calibration run repeatable. Priming means the smoothed flow starts
     * exactly at the requested value.
     */
    private static double measure(final double flow) {
        final int n = 60 * SAMPLE_RATE;
        final float[] pcm = new float[n];
        final BubbleWaterSynth m = new BubbleWaterSynth(4242);
        for (int pos = 0; pos < n; pos += 6615) {
            m.render(pcm, pos, Math.min(6615, n - pos), flow, 1.0);
        }
        double s = 0.0;
        for (final float v : pcm) {
            s += v * v;
        }
        return Math.sqrt(s / n) / OUTPUT_RMS;
    }
}
