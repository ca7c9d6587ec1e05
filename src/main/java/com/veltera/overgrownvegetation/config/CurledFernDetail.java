package com.veltera.overgrownvegetation.config;

/** Detail level of the curled-fern model. */
public enum CurledFernDetail {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes any stored ordinal.
     */
    FULL,
    REDUCED,
    SIMPLE
}
