package com.veltera.overgrownvegetation.data;

/** Settings for the red portal and its corruption seeding. */
public final class PortalTable {
    public static final class Json {
        public Boolean enabled;
        public Boolean backflow;
        public Boolean endFrameNeedsEye;
        public Integer seedRadius;
        public Double seedNoise;
    }

    public static final PortalTable DEFAULT = new PortalTable(null);

    private final boolean enabled;
    private final boolean backflow;
    private final boolean endFrameNeedsEye;
    private final int seedRadius;
    private final double seedNoise;

    private PortalTable(Json j) {
        Json jj = j != null ? j : new Json();
        // Unset means on, as for backflow; only an explicit false disables it.
        this.enabled = jj.enabled == null || jj.enabled;
        this.backflow = jj.backflow == null || jj.backflow;
        // Unset means off; only an explicit true requires the eye.
        this.endFrameNeedsEye = jj.endFrameNeedsEye != null && jj.endFrameNeedsEye;
        // Out-of-range values are clamped, not rejected: 20 becomes 16, and 0 becomes 1.
        this.seedRadius = jj.seedRadius != null ? Math.max(1, Math.min(16, jj.seedRadius)) : 6;
        this.seedNoise = jj.seedNoise != null ? Math.max(0.0, Math.min(6.0, jj.seedNoise)) : 2.0;
    }

    public static PortalTable fromJson(Json j) {
        // A null input returns the shared DEFAULT instance.
        return j == null ? DEFAULT : new PortalTable(j);
    }

    /** Whether the red portal is enabled at all (default on). */
    public boolean enabled() { return enabled; }

    /** Whether backflow is enabled (default on). */
    public boolean backflow() { return backflow; }

    /** Whether the end frame needs an eye (default off). */
    public boolean endFrameNeedsEye() { return endFrameNeedsEye; }

    /** Seed radius, clamped to 1..16 (default 6). */
    public int seedRadius() { return seedRadius; }

    /** Noise on the seeded boundary, clamped to 0..6 (default 2). */
    public double seedNoise() { return seedNoise; }
}
