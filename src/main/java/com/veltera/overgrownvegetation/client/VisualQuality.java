/*
 * Reads the mod's client settings through static accessors that fall back to each setting's
 * declared default while the config spec is not loaded, so callers can query them at any point.
 * Toggles form a hierarchy: ambient parts need the atmosphere switch and their own toggle, visible
 * looks also need the effects master, fog detail also needs fog, and clouds need only the effects
 * master. Particle and shaft counts are scaled from percentages held in the atmosphere quality
 * setting.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.AtmosphereQuality;
import com.veltera.overgrownvegetation.config.CurledFernDetail;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public final class VisualQuality {
    private static boolean loaded() { return OvergrownClientConfig.SPEC.isLoaded(); }

    public static CurledFernDetail curledFern() {
        return loaded() ? OvergrownClientConfig.CLIENT.curledFernDetail.get()
                : OvergrownClientConfig.CLIENT.curledFernDetail.getDefault();
    }

    public static boolean atmosphere() {
        return loaded() ? OvergrownClientConfig.CLIENT.atmosphereEnabled.get()
                : (boolean) OvergrownClientConfig.CLIENT.atmosphereEnabled.getDefault();
    }

    private static AtmosphereQuality quality() {
        return loaded() ? OvergrownClientConfig.CLIENT.atmosphereQuality.get()
                : OvergrownClientConfig.CLIENT.atmosphereQuality.getDefault();
    }

    /**
     * Density scale for counts.
     */
    public static float particles() { return quality().particles / 100.0F; }

    /// A particle count scaled by the quality setting, rounded to nearest and never below one.
    public static int particleCap(int base) {
        // At 50 percent a base of 10 gives 5; at 25 percent a base of 1 gives 0.25, which rounds
        // to 0 and is raised to 1.
        return Math.max(1, Math.round(base * particles()));
    }

    public static int shaftCap(int base) {
        // Scaled by the shaft percentage, rounded to nearest and never below one
        return Math.max(1, Math.round(base * quality().shafts / 100.0F));
    }

    /// Quality tier index: 0 for high, 1 for medium, 2 for low
    public static int atmosphereTier() {
        // With no default branch, the switch compiles only while these three cases cover every
        // quality constant.
        return switch (quality()) {
            case HIGH -> 0;
            case MEDIUM -> 1;
            case LOW -> 2;
        };
    }

    /// Master switch for the visual effects.
    public static boolean effects() {
        return loaded() ? OvergrownClientConfig.CLIENT.visualEffects.get()
                : (boolean) OvergrownClientConfig.CLIENT.visualEffects.getDefault();
    }

    private static boolean part(ForgeConfigSpec.BooleanValue key) {
        // Atmosphere off forces false whatever the part's own value, loaded or default.
        return atmosphere() && (loaded() ? key.get() : (boolean) key.getDefault());
    }

    /// Visible look: the effects master AND the part's own toggle
    private static boolean look(ForgeConfigSpec.BooleanValue key) {
        return effects() && part(key);
    }

    /**
     * Ambient parts skip the effects master and depend only on the atmosphere switch and their own
     * toggle.
     */
    public static boolean ambientInsects() { return part(OvergrownClientConfig.CLIENT.ambientInsects); }
    public static boolean ambientWind() { return part(OvergrownClientConfig.CLIENT.ambientWind); }
    public static boolean ambientCave() { return part(OvergrownClientConfig.CLIENT.ambientCave); }
    public static boolean ambientUnderwater() { return part(OvergrownClientConfig.CLIENT.ambientUnderwater); }

    public static boolean lightShafts() { return look(OvergrownClientConfig.CLIENT.lightShafts); }
    public static boolean canopyDapple() { return look(OvergrownClientConfig.CLIENT.canopyDapple); }
    public static boolean canopyLight() { return look(OvergrownClientConfig.CLIENT.canopyLight); }
    public static boolean fog() { return look(OvergrownClientConfig.CLIENT.fog); }
    /**
     * fog() already demands effects, atmosphere and the fog toggle; fogDetail adds its own toggle
     * on top, with atmosphere checked twice.
     */
    public static boolean fogDetail() { return fog() && part(OvergrownClientConfig.CLIENT.fogDetail); }
    public static boolean motes() { return look(OvergrownClientConfig.CLIENT.motes); }
    public static boolean critters() { return look(OvergrownClientConfig.CLIENT.critters); }
    public static boolean leafSway() { return look(OvergrownClientConfig.CLIENT.leafSway); }
    public static boolean waterLife() { return look(OvergrownClientConfig.CLIENT.waterLife); }
    public static boolean underwater() { return look(OvergrownClientConfig.CLIENT.underwater); }
    public static boolean caveLight() { return look(OvergrownClientConfig.CLIENT.caveLight); }
    public static boolean glowBloom() { return look(OvergrownClientConfig.CLIENT.glowBloom); }
    public static boolean surfaceBump() { return look(OvergrownClientConfig.CLIENT.surfaceBump); }
    public static boolean simpleAo() { return look(OvergrownClientConfig.CLIENT.simpleAo); }
    /// Needs only the effects master, not the atmosphere switch
    public static boolean clouds() {
        return effects() && (loaded() ? OvergrownClientConfig.CLIENT.clouds.get()
                : (boolean) OvergrownClientConfig.CLIENT.clouds.getDefault());
    }

    public static boolean effectsWithShaderPack() {
        // false until the config is loaded
        return loaded() && OvergrownClientConfig.CLIENT.effectsWithShaderPack.get();
    }

    private VisualQuality() {}
}
