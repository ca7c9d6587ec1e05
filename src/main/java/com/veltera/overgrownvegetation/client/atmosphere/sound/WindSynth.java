package com.veltera.overgrownvegetation.client.atmosphere.sound;

/**
 * Wind synthesis: filtered noise layers shaped by the wind value; the distant variant uses
 * its own gain table, a darker hiss and an extra low-pass.
 *
 * <p>Layer structure:
 * <ul>
 *   <li><b>high hiss</b> — white-noise bandpass around 1.4–3.0 kHz, with a slow amplitude shimmer</li>
 *   <li><b>body</b> — pink-noise bandpass whose centre rides ~320→1020 Hz with the wind, plus a
 *       slow frequency wander; the "whoosh"</li>
 *   <li><b>roar</b> — pink-noise bandpass ~150→450 Hz, with a slow breathing envelope</li>
 *   <li><b>rumble</b> — brown noise low-passed at 90 Hz</li>
 * </ul>
 *
 * <p>Target values are smoothed once per {@link #BLOCK}-sample block (tau ≈ 0.06 s);
 * state variable filter coefficients are cached and only re-derived when the cutoff
 * actually moves. Output is soft-clipped.
 */
public final class WindSynth {
    public static final int SAMPLE_RATE = 44100;
    public static final int BLOCK = 64;

    private static final double TWO_PI = Math.PI * 2.0;
    private static final double OUTPUT_RMS = 0.12;
    /**
     * Standard deviation of a uniform value on [-1, 1], whose variance is 1/3; about 0.577.
     */
    private static final double NOISE_STD = Math.sqrt(1.0 / 3.0); // xorshift uniform in [-1,1]
    private static final double PINK_HZ = 1500.0;

    // Rows: highHiss, body, roar, rumble; columns: gains at the MIX_W intensity nodes.
    private static final double[] MIX_W = {0.10, 0.30, 0.60, 1.0};
    private static final double[][] MIX_NEAR = {
        {0.45, 0.55, 0.62, 0.65},
        {0.75, 0.70, 0.62, 0.55},
        {0.10, 0.20, 0.40, 0.55},
        {0.00, 0.02, 0.10, 0.22}
    };
    private static final double[][] MIX_DISTANT = {
        { 0.30,  0.35,  0.40,  0.42},
        { 0.75,  0.72,  0.66,  0.60},
        { 0.35,  0.45,  0.55,  0.60},
        { 0.00,  0.02,  0.08,  0.12}
    };

    private final boolean stereo;
    private final boolean distant;
    private final int channels;

    private int rng;
    private double w;
    private double level;
    private boolean primed;

    private final Svf[] hiss;
    private final Svf[] body;
    private final Svf[] roar;
    private final double[] pink;
    private final double[] rumbleBrown;
    private final double[] rumbleLow;
    private final double[] distantLow;

    private final SlowNoise shimmer; // slow hiss amplitude wander
    private final SlowNoise breathe; // slow roar amplitude breathing
    private final SlowNoise wander;  // slow body-frequency wobble
    private final SlowNoise gusty;   // gust swells, scaled with wind intensity

    public WindSynth(boolean stereo, boolean distant, int seed) {
        this.stereo = stereo;
        this.distant = distant;
        this.channels = stereo ? 2 : 1;
        // An all-zero xorshift state maps to itself forever, so a zero seed is replaced by a fixed
        // nonzero one.
        this.rng = seed == 0 ? 0x9E3779B9 : seed;
        this.hiss = new Svf[channels];
        this.body = new Svf[channels];
        this.roar = new Svf[channels];
        this.pink = new double[channels];
        this.rumbleBrown = new double[channels];
        this.rumbleLow = new double[channels];
        this.distantLow = new double[channels];
        for (int ch = 0; ch < channels; ch++) {
            hiss[ch] = new Svf();
            body[ch] = new Svf();
            roar[ch] = new Svf();
        }
        this.shimmer = new SlowNoise(4.0);
        this.breathe = new SlowNoise(0.7);
        this.wander = new SlowNoise(0.3);
        this.gusty = new SlowNoise(1.5);
    }

    /** RMS of white noise band-passed at {@code hz} with Q {@code q}. */
    private static double bandRms(double hz, double q) {
        // Taking the band output's peak gain as q, white noise passes with variance
        // NOISE_STD²·q·π·hz/fs. Example: 1400 Hz at Q 0.55 gives about 0.135.
        return NOISE_STD * Math.sqrt(q * Math.PI * hz / SAMPLE_RATE);
    }

    /** RMS of the noise through a one-pole at {@link #PINK_HZ}, seen by a BPF at {@code hz}. */
    private static double pinkBandRms(double hz, double q) {
        // The one-pole's magnitude at hz is 1/sqrt(1 + (hz/1500)²), and the factor 2 matches the
        // ×2 drive into body and roar. At 320 Hz the roll-off factor is about 0.978.
        return 2.0 * bandRms(hz, q) / Math.sqrt(1.0 + (hz / PINK_HZ) * (hz / PINK_HZ));
    }

    public int channels() { return channels; }

    /**
     * Writes {@code frames} frames (interleaved) into {@code samples} starting at {@code offset}.
     *
     * @param targetW     smoothed toward this per block
     * @param targetLevel 0..1 playback level
     */
    public void render(float[] samples, int offset, int frames, double targetW, double targetLevel) {
        // The first call jumps straight to the targets; otherwise w and level would ramp up from 0
        // and the sound would fade in.
        if (!primed) {
            w = targetW;
            level = targetLevel;
            primed = true;
        }
        // One-pole step per block for tau 0.06 s: 64 / 2646 gives alpha ≈ 0.024, so about 41
        // blocks make one time constant.
        double blockAlpha = 1.0 - Math.exp(-BLOCK / (SAMPLE_RATE * 0.06));
        int written = 0;
        while (written < frames) {
            int block = Math.min(BLOCK, frames - written);
            double wStart = w;
            double levelStart = level;
            w += (targetW - w) * blockAlpha;
            level += (targetLevel - level) * blockAlpha;
            // Output is interleaved, so the sample offset advances by frames × channels.
            block(samples, offset + written * channels, block, wStart, w, levelStart, level);
            written += block;
        }
    }

    private void block(float[] out, int base, int frames,
                       double wStart, double wEnd, double lvlStart, double lvlEnd) {
        // Everything below treats wind above 1.0 like 1.0: frequencies and gust clamp to 1.0, and
        // mix() holds its last node.
        double avgW = Math.max(0.0, Math.min(1.2, 0.5 * (wStart + wEnd)));
        double clampedW = Math.min(avgW, 1.0);

        // corner frequencies: high hiss pinned high, body tracks wind with slight wander.
        // Distant: darker hiss.
        double hissHz = 1400 + 1600 * clampedW; // 1.4–3.0 kHz
        // Distant hiss sits at about 910–1950 Hz.
        if (distant) hissHz *= 0.65;
        // wander stays within about [-1, 1], so the body centre swings ±15%; at full wind 1020 Hz
        // moves within about 867–1173 Hz.
        double bodyHz = (320 + 700 * clampedW) * (1.0 + 0.15 * wander.next(frames));
        double roarHz = 150 + 300 * clampedW;   // 150–450 Hz

        for (int ch = 0; ch < channels; ch++) {
            // set() returns early on an unchanged cutoff, but body still re-derives every block
            // because wander moves it.
            hiss[ch].set(hissHz, 0.55);
            body[ch].set(bodyHz, 0.80);
            roar[ch].set(roarHz, 0.90);
        }

        double[][] table = distant ? MIX_DISTANT : MIX_NEAR;
        double gHiss = mix(table[0], avgW);
        double gBody = mix(table[1], avgW);
        double gRoar = mix(table[2], avgW);
        double gRumble = mix(table[3], avgW);

        // normalize the four layer gains in quadrature, each divided by its band's RMS
        double mixNorm = Math.sqrt(gHiss * gHiss + gBody * gBody + gRoar * gRoar + gRumble * gRumble);
        // Dividing by each band's noise RMS gives every layer unit RMS before its table gain, so
        // the balance holds as cutoffs move.
        double nHiss = gHiss / bandRms(hissHz, 0.55) / mixNorm;
        double nBody = gBody / pinkBandRms(bodyHz, 0.80) / mixNorm;
        // roar gets an extra 0.76 factor on its band RMS
        double nRoar = gRoar / (pinkBandRms(roarHz, 0.90) * 0.76) / mixNorm;
        double nRumble = gRumble * 4.08 / mixNorm;

        // These SlowNoise calls draw from the shared rng, so their order is part of the random
        // sequence a seed produces.
        double shimmerMul = 1.0 + 0.20 * shimmer.next(frames);
        double roarMul = 0.75 + 0.25 * breathe.next(frames);
        // Gust depth grows with wind: up to ±18% at w = 1 and none at w = 0.
        double gust = 1.0 + 0.18 * Math.min(avgW, 1.0) * gusty.next(frames);

        double distantAlpha = distant ? onePoleCoef(3200) : 0.0;
        double rumbleAlpha = onePoleCoef(90);
        double pinkAlpha = onePoleCoef(PINK_HZ);

        for (int i = 0; i < frames; i++) {
            // Level is taken at frame centres and ramps linearly across the block, so there are no
            // steps at block edges; for 64 frames frac runs from 0.0078 to 0.992.
            double frac = (i + 0.5) / frames;
            double gain = (lvlStart + (lvlEnd - lvlStart) * frac) * OUTPUT_RMS * gust;

            // One draw per frame, shared by both channels, feeds the correlated part of pink and
            // the rumble.
            double monoNoise = nextSigned();
            // gentle stereo decorrelation for the broadband layers (independent sides, not ±)
            for (int ch = 0; ch < channels; ch++) {
                double src = nextSigned();
                // Mono draws no extra value here, so mono and stereo consume the rng differently
                // for the same seed.
                double sideNoise = stereo ? nextSigned() : monoNoise;

                double high = hiss[ch].band(src) * shimmerMul;

                // 0.75² + 0.66² ≈ 0.998 keeps the pink source near unit variance, with a channel
                // correlation of about 0.56.
                double pinkSrc = stereo ? (0.75 * monoNoise + 0.66 * sideNoise) : monoNoise;
                pink[ch] += (pinkSrc - pink[ch]) * pinkAlpha;
                double bodyOut = body[ch].band(pink[ch] * 2.0);
                double roarOut = roar[ch].band(pink[ch] * 2.0) * roarMul;

                // Leaky integrator on the shared draw, so the rumble is identical in both
                // channels. Its stationary RMS is 0.05·0.577/sqrt(1 − 0.995²) ≈ 0.29.
                rumbleBrown[ch] = rumbleBrown[ch] * 0.995 + monoNoise * 0.05;
                rumbleLow[ch] += (rumbleBrown[ch] - rumbleLow[ch]) * rumbleAlpha;

                double sample = nHiss * high + nBody * bodyOut + nRoar * roarOut
                        + nRumble * rumbleLow[ch];

                if (distant) {
                    // low-pass with a slight level lift
                    distantLow[ch] += (sample - distantLow[ch]) * distantAlpha;
                    sample = distantLow[ch] * 1.15;
                }
                // Gain is applied before the clip, so the 0.7 knee acts on the final level.
                out[base + i * channels + ch] = (float) softClip(sample * gain);
            }
        }
    }

    private static double mix(double[] row, double w) {
        if (w <= MIX_W[0]) return row[0];
        for (int i = 1; i < MIX_W.length; i++) {
            if (w <= MIX_W[i]) {
                // Example: near body row at w = 0.45 gives t = 0.5, s = 0.5 and 0.70 + (0.62 −
                // 0.70)·0.5 = 0.66.
                double t = (w - MIX_W[i - 1]) / (MIX_W[i] - MIX_W[i - 1]);
                double s = t * t * (3.0 - 2.0 * t); // smoothstep between curve nodes
                return row[i - 1] + (row[i] - row[i - 1]) * s;
            }
        }
        return row[row.length - 1];
    }

    private static double onePoleCoef(double cutoffHz) {
        return 1.0 - Math.exp(-TWO_PI * cutoffHz / SAMPLE_RATE);
    }

    private static double softClip(double x) {
        double a = Math.abs(x);
        // Below 0.7 values pass unchanged. The knee starts with slope 1, so there is no kink, and
        // |x| = 1.0 maps to 0.85.
        if (a < 0.7) return x;
        double over = (a - 0.7) / 0.3;
        double y = 0.7 + 0.3 * (over / (1.0 + over)); // tanh-like knee, asymptote 1.0
        return Math.copySign(Math.min(y, 0.999), x);
    }

    private double nextUnit() {
        int v = rng;
        v ^= v << 13;
        v ^= v >>> 17;
        v ^= v << 5;
        rng = v;
        // Keeps 24 bits of the state, giving [0, 1) in steps of 2^-24; nextSigned is therefore in
        // [-1, 1).
        return ((v >>> 8) & 0xFFFFFF) / (double) 0x1000000;
    }

    private double nextSigned() {
        return nextUnit() * 2.0 - 1.0;
    }

    /** Trapezoidal state-variable filter; bandpass output, coefficients re-derived on change. */
    private static final class Svf {
        private double a1, a2, a3;
        private double ic1, ic2;
        private double lastHz = -1.0;
        private double lastQ = -1.0;

        void set(double hz, double q) {
            // Exact comparison on the requested values; the cache stores hz before the clamp
            // below.
            if (hz == lastHz && q == lastQ) return;
            lastHz = hz;
            lastQ = q;
            // tan(π·hz/fs) grows without bound toward fs/2, so the cutoff is held at 0.45·44100 =
            // 19845 Hz.
            hz = Math.min(hz, SAMPLE_RATE * 0.45); // stay below Nyquist
            double g = Math.tan(Math.PI * hz / SAMPLE_RATE);
            double k = 1.0 / q;
            double denom = 1.0 + g * (g + k);
            a1 = 1.0 / denom;
            a2 = g * a1;
            a3 = g * a2;
        }

        double band(double v0) {
            double v3 = v0 - ic2;
            double v1 = a1 * ic1 + a2 * v3;       // bandpass
            double v2 = ic2 + a2 * ic1 + a3 * v3; // lowpass (for state only)
            // Trapezoidal integrator update: each state becomes twice the new output minus the old
            // state.
            ic1 = 2.0 * v1 - ic1;
            ic2 = 2.0 * v2 - ic2;
            return v1;
        }
    }

    /** Two cascaded one-pole lowpasses — a cheap, smooth slow noise. */
    private final class SlowNoise {
        private final double rate;
        private double s1, s2;

        SlowNoise(double rate) { this.rate = rate; }

        /** Smooth noise in about [-1, 1] (normalized to the filter's stationary spread). */
        double next(int frames) {
            // The coefficient covers a whole block of frames samples, so wander speed does not
            // depend on block length; at 4 Hz and 64 frames a ≈ 0.036.
            double a = 1.0 - Math.exp(-TWO_PI * rate * frames / SAMPLE_RATE);
            // Inner class, so this draws from the synth's shared rng.
            double n = nextSigned();
            s1 += (n - s1) * a;
            s2 += (s1 - s2) * a;
            // Stationary std of s2 for this a with uniform input. Scaling by 0.45/norm gives an
            // output std near 0.45, and the clamp cuts rare tails past ±1.
            double norm = Math.sqrt((a * (1.0 + (1.0 - a) * (1.0 - a)))
                    / Math.pow(2.0 - a, 3.0) / 3.0);
            return Math.max(-1.0, Math.min(1.0, s2 * 0.45 / Math.max(norm, 1e-9)));
        }
    }
}
