/*
 * Holds one predation setting, the bonus per prey kill, read from a parsed JSON object and falling
 * back to 0.05.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/** Predation settings: bonus granted per prey kill. */
public final class PredationTable {
    public static final class Json {
        public Double preyKillBonusPerKill;
    }

    public static final PredationTable DEFAULT = new PredationTable(0.05);

    private final double preyKillBonusPerKill;

    private PredationTable(double preyKillBonusPerKill) {
        this.preyKillBonusPerKill = preyKillBonusPerKill;
    }

    static PredationTable fromJson(@Nullable Json j) {
        // A null object or a missing field returns the shared DEFAULT; a present value is kept as
        // given, with no clamping.
        if (j == null || j.preyKillBonusPerKill == null) return DEFAULT;
        return new PredationTable(j.preyKillBonusPerKill);
    }

    /** Bonus per prey kill (default 0.05). */
    public double preyKillBonusPerKill() { return preyKillBonusPerKill; }
}
