package com.veltera.overgrownvegetation.corpse;

/** A block-backed mob that can play a gradual rise. */
public interface RisingMob {
    /** 2.6 s rise. */
    int RISE_TICKS = 52;

    /** Animates the rise for {@code ticks} more ticks. */
    void startRising(int ticks);

    /**
     * True while a rise started by startRising is still playing.
     */
    boolean isRising();
}
