package com.veltera.overgrownvegetation.config;

import com.veltera.overgrownvegetation.client.crowd.HordeLook;

import org.jetbrains.annotations.Nullable;

/**
 * The rendering quality presets. Each preset other than NONE owns the visual-effects switch (on) and
 * the client settings held in its fields. NONE only turns the visual effects off and leaves every
 * other setting as it is, so its field values never describe what applying it does.
 */
public enum QualityPreset {
    /**
     * The constant names must match RenderTierOption.Shown, which converts by name. Declaration
     * order is the order the presets are stepped through and matched in.
     */
    NONE(AtmosphereQuality.LOW, CurledFernDetail.SIMPLE, false, false, false, false, false, false, HordeLook.SPRITE),
    LOW(AtmosphereQuality.LOW, CurledFernDetail.SIMPLE, false, false, false, false, false, false, HordeLook.SPRITE),
    MEDIUM(AtmosphereQuality.MEDIUM, CurledFernDetail.REDUCED, true, true, true, false, false, false, HordeLook.COMBINED),
    /** HIGH holds the client config's defaults. */
    HIGH(AtmosphereQuality.HIGH, CurledFernDetail.FULL, true, true, true, true, true, true, HordeLook.COMBINED);

    public final AtmosphereQuality atmosphere;
    public final CurledFernDetail curledFern;
    public final boolean lightShafts;
    public final boolean canopyDapple;
    public final boolean clouds;
    public final boolean glowBloom;
    public final boolean surfaceBump;
    public final boolean simpleAo;
    public final HordeLook hordeLook;

    QualityPreset(AtmosphereQuality atmosphere, CurledFernDetail curledFern, boolean lightShafts,
            boolean canopyDapple, boolean clouds, boolean glowBloom, boolean surfaceBump, boolean simpleAo,
            HordeLook hordeLook) {
        this.atmosphere = atmosphere;
        this.curledFern = curledFern;
        this.lightShafts = lightShafts;
        this.canopyDapple = canopyDapple;
        this.clouds = clouds;
        this.glowBloom = glowBloom;
        this.surfaceBump = surfaceBump;
        this.simpleAo = simpleAo;
        this.hordeLook = hordeLook;
    }

    /**
     * The preset the client config currently matches: NONE while the visual effects are off,
     * otherwise the first other preset whose owned settings all match, or null when none does.
     * Read it only once the client config has loaded.
     */
    @Nullable
    public static QualityPreset current() {
        OvergrownClientConfig.Client c = OvergrownClientConfig.CLIENT;
        if (!c.visualEffects.get()) {
            return NONE;
        }
        for (QualityPreset preset : values()) {
            if (preset != NONE && preset.matches(c)) {
                return preset;
            }
        }
        return null;
    }

    private boolean matches(OvergrownClientConfig.Client c) {
        return c.atmosphereQuality.get() == atmosphere
                && c.curledFernDetail.get() == curledFern
                && c.lightShafts.get() == lightShafts
                && c.canopyDapple.get() == canopyDapple
                && c.clouds.get() == clouds
                && c.glowBloom.get() == glowBloom
                && c.surfaceBump.get() == surfaceBump
                && c.simpleAo.get() == simpleAo
                && c.hordeLook.get() == hordeLook;
    }

    /**
     * Writes this preset into the client config and saves the file. NONE only turns the visual
     * effects off; every other preset turns them on and sets each setting it owns.
     */
    public void writeToConfig() {
        OvergrownClientConfig.Client c = OvergrownClientConfig.CLIENT;
        c.visualEffects.set(this != NONE);
        if (this != NONE) {
            c.atmosphereQuality.set(atmosphere);
            c.curledFernDetail.set(curledFern);
            c.lightShafts.set(lightShafts);
            c.canopyDapple.set(canopyDapple);
            c.clouds.set(clouds);
            c.glowBloom.set(glowBloom);
            c.surfaceBump.set(surfaceBump);
            c.simpleAo.set(simpleAo);
            c.hordeLook.set(hordeLook);
        }
        OvergrownClientConfig.SPEC.save();
    }
}
