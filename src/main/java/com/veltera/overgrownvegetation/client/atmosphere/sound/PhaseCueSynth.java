package com.veltera.overgrownvegetation.client.atmosphere.sound;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The two phase cues, synthesized in code: the rumble is band-passed noise with a slowly
 * drifting loudness, the rustle is rendered by {@link WindSynth}.
 *
 * <p>{@link #main} writes {@code phase_cue_<name>.wav} into the directory given as
 * {@code args[0]} (default {@code .}) and prints their levels.
 */
public final class PhaseCueSynth {

    /**
     * Shared with PhaseCueSound for its stream format and its seconds-to-frames math.
     */
    static final int RATE = 44100;
    static final double RUMBLE_SECONDS = 6.0;
    static final double RUSTLE_SECONDS = 6.5;

    private PhaseCueSynth() {
    }

    /** Zero outside the cue, a 1.4 s smooth rise and a 3.2 s smooth fade. */
    static double rumbleEnvelope(double t) {
        // Closed at both ends, so the envelope is exactly zero at 0 and at the cue's length.
        if (t <= 0.0 || t >= RUMBLE_SECONDS) return 0.0;
        double a = Math.min(1.0, t / 1.4);
        double f = Math.min(1.0, (RUMBLE_SECONDS - t) / 3.2);
        // At t = 3 s the rumble is 0.2 s into its fade: 3 / 3.2 = 0.9375, which smooths to about
        // 0.99.
        return smooth(a) * smooth(f);
    }

    /** Zero outside the cue, a 1.8 s smooth rise and a 3.0 s smooth fade. */
    static double rustleEnvelope(double t) {
        if (t <= 0.0 || t >= RUSTLE_SECONDS) return 0.0;
        double a = Math.min(1.0, t / 1.8);
        double f = Math.min(1.0, (RUSTLE_SECONDS - t) / 3.0);
        return smooth(a) * smooth(f);
    }

    /**
     * Smoothstep on [0, 1]: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends so the rise and
     * fade have no corner.
     */
    private static double smooth(double x) {
        return x * x * (3.0 - 2.0 * x);
    }

    /** Band-passed noise whose loudness drifts towards a new target every third of a second. */
    static final class Rumble {
        private int rng;
        private double lp1, lp2, hp;
        private double breath, breathTarget; // loudness multiplier and where it is heading
        private int breathLeft;              // frames until the next target
        private long frame;

        Rumble(int seed) {
            // A zero state would stay zero under xorshift, so seed 0 is replaced.
            this.rng = (seed != 0) ? seed : 0x2545F491;
        }

        private double next() {
            this.rng ^= this.rng << 13;
            this.rng ^= this.rng >>> 17;
            this.rng ^= this.rng << 5;
            // The signed state divided by 2^31 lies in [-1, 1).
            return this.rng / 2147483648.0;
        }

        void render(float[] out, int offset, int count) {
            // One-pole coefficients. Two low-pass stages at 95 Hz are followed by a 28 Hz low-pass
            // whose output is subtracted, leaving roughly 28–95 Hz.
            double lpA = 1.0 - Math.exp(-2.0 * Math.PI * 95.0 / RATE);
            double hpA = 1.0 - Math.exp(-2.0 * Math.PI * 28.0 / RATE);
            for (int i = 0; i < count; i++) {
                // breathLeft starts at 0, so the first frame draws a target. 14700 frames is a
                // third of a second at 44100.
                if (this.breathLeft-- <= 0) {
                    this.breathTarget = 0.75 + 0.25 * next(); // between 0.5 and 1
                    this.breathLeft = 14700;
                }
                // breath starts at 0 with a time constant of 1 / 0.00012 ≈ 8333 frames (0.19 s),
                // so the cue also swells in this way.
                this.breath += (this.breathTarget - this.breath) * 0.00012;
                double x = next();
                this.lp1 += (x - this.lp1) * lpA;
                this.lp2 += (this.lp1 - this.lp2) * lpA;
                this.hp += (this.lp2 - this.hp) * hpA;
                // After the soft saturation an s of 1 becomes 0.625, and nothing reaches 1 / 0.6 ≈
                // 1.67, so writing still has to clamp.
                double s = (this.lp2 - this.hp) * 9.0 * this.breath;
                double t = this.frame / (double) RATE;
                s *= rumbleEnvelope(t);
                // Soft saturation.
                out[offset + i] = (float) (s / (1.0 + 0.6 * Math.abs(s)));
                this.frame++;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".");

        // 6 s × 44100 = 264600 samples, the same length the stream plays.
        float[] rumble = new float[(int) (RUMBLE_SECONDS * RATE)];
        new Rumble(12345).render(rumble, 0, rumble.length);
        writeWav(new File(dir, "phase_cue_rumble.wav"), rumble);

        float[] rustle = new float[(int) (RUSTLE_SECONDS * RATE)];
        WindSynth wind = new WindSynth(false, true, 54321);
        // Same 64-frame blocks and midpoint envelope as the live stream, but with a fixed seed.
        for (int t = 0; t < rustle.length; t += 64) {
            int n = Math.min(64, rustle.length - t);
            // The wind follows the rustle envelope.
            double envelope = rustleEnvelope((t + n * 0.5) / RATE);
            wind.render(rustle, t, n, 0.55 + 0.45 * envelope, envelope);
        }
        writeWav(new File(dir, "phase_cue_rustle.wav"), rustle);

        for (float[] s : new float[][] { rumble, rustle }) {
            double sum = 0.0, peak = 0.0;
            for (float v : s) {
                sum += v * v;
                peak = Math.max(peak, Math.abs(v));
            }
            // The mean square goes to dB with 10·log10, the peak with 20·log10.
            System.out.printf("rms %.1f dBFS, peak %.1f dBFS%n",
                    10.0 * Math.log10(sum / s.length), 20.0 * Math.log10(peak));
        }
    }

    private static void writeWav(File file, float[] mono) throws IOException {
        byte[] bytes = new byte[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            int s = Math.round(Math.max(-1f, Math.min(1f, mono[i])) * 32767f);
            // Low byte first, matching the little-endian format.
            bytes[i * 2] = (byte) s;
            bytes[i * 2 + 1] = (byte) (s >> 8);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes),
                new AudioFormat(RATE, 16, 1, true, false), mono.length), AudioFileFormat.Type.WAVE, file);
    }
}
