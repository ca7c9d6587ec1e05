/*
 * Holds a constant sealed flag; swampSealed always returns true.
 */
package com.veltera.overgrownvegetation.corruption;

public final class SealedBiomes {
    public static final boolean SEALED = true;

    public static boolean swampSealed() {
        return SEALED;
    }

    private SealedBiomes() {
    }
}
