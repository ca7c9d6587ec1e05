// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: base temperature and downfall. */
public class Biome {
    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) {
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public MobSpawnSettings getMobSettings() { return MobSpawnSettings.EMPTY; }
    public MobSpawnSettings m_47518_() { return getMobSettings(); }

    public int getWaterColor() { return 4159204; }


    public boolean hasPrecipitation() { return downfall > 0.0F; }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }
    public Precipitation m_264600_(BlockPos pos) { return getPrecipitationAt(pos); }

    public boolean coldEnoughToSnow(BlockPos pos) { return temperature < 0.15F; }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
