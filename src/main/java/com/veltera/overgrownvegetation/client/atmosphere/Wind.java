package com.veltera.overgrownvegetation.client.atmosphere;

/**
 * The wind field that moving things read: a strength gate, a horizontal velocity
 * and a downwind axis. The installed field is swapped through {@link #use} and read
 * through {@link #current}; {@link #STILL} is used when none is installed.
 */
public interface Wind {
    /** The zero wind. */
    Wind STILL = new Wind() {
        @Override public double strength(double x, double y, double z) { return 0; }
        @Override public void velocity(double x, double y, double z, double[] out) {
            out[0] = 0;
            out[1] = 0;
        }
        // STILL still gives a unit downwind axis, pointing along +x.
        @Override public double dirX() { return 1; }
        @Override public double dirZ() { return 0; }
    };

    /** The wind strength at a position. */
    double strength(double x, double y, double z);

    /** Horizontal wind velocity written to {@code out[0]} and {@code out[1]}. */
    void velocity(double x, double y, double z, double[] out);

    /** Downwind axis, x component. */
    double dirX();

    /** Downwind axis, z component. */
    double dirZ();

    /**
     * The slow bending of vegetation: two sines over time, offset by a per-position phase.
     */
    static double branch(double seconds, double phase) {
        double t = seconds / 20.0;
        // Amplitudes 0.7 + 0.3 keep the result within [-1, 1]. The first sine has period 4 in t,
        // which is 80 in seconds.
        return 0.7 * Math.sin(1.5707963267948966 * t + phase)
                + 0.3 * Math.sin(3.8327430373795477 * t + phase * 1.7);
    }

    /**
     * Leaf-scale flutter: a near-constant level at low {@code gate}, blending into a
     * faster beat whose frequency rises with {@code gate} (capped at 1).
     */
    static double flutter(double seconds, double phase, double gate) {
        double t = seconds / 20.0;
        double g = Math.min(1.0, gate);
        // The beat runs 1.5 cycles per unit of t at gate 0 and 4 at gate 1.
        double beat = 0.5 + 0.5 * Math.sin(6.283185307179586 * (1.5 + 2.5 * g) * t + phase * 7.0);
        double wave = 0.5 + 0.5 * Math.sin(3.330088212805181 * t + phase * 3.0);
        // At gate 0 this is 0.9 ± 0.1; at gate 1 it is 15% of that plus 85% of the beat. The pow
        // base lies in [0, 1], so the result stays within [0, 1].
        return (0.9 + 0.1 * Math.sin(1.2566370614359172 * t + phase)) * (1.0 - g * 0.85)
                + Math.pow(beat * (0.4 + 0.6 * wave), 0.7) * g * 0.85;
    }

    /** The installed wind field, {@link #STILL} until one is installed. */
    static Wind current() {
        return Holder.wind;
    }

    /** Install a wind field; {@code null} installs {@link #STILL}. */
    static void use(Wind wind) {
        // current() therefore never returns null.
        Holder.wind = wind != null ? wind : STILL;
    }

    /** Holds the installed wind field. */
    final class Holder {
        /**
         * volatile, so an installed field is seen by readers on other threads.
         */
        private static volatile Wind wind = Wind.STILL;

        private Holder() {
        }
    }
}
