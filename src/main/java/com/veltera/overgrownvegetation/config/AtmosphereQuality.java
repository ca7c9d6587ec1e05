package com.veltera.overgrownvegetation.config;

/** Quality tier of the atmosphere effects: how many particles and light shafts are drawn. */
public enum AtmosphereQuality {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes any stored ordinal.
     */
    HIGH(100, 100),
    MEDIUM(50, 50),
    LOW(25, 25);

    /** Share of the full particle count that is drawn, in percent. */
    public final int particles;
    /** Share of the full light-shaft count that is drawn, in percent. */
    public final int shafts;

    AtmosphereQuality(int particles, int shafts) {
        this.particles = particles;
        this.shafts = shafts;
    }
}
