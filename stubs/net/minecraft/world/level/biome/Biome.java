// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;

/** A biome's climate: whether it rains or snows, base temperature and downfall. */
public class Biome {
    /** A biome as a data file writes it (the climate; the rest of the file is not kept here). */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(b -> b.hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(b -> b.temperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(b -> b.downfall)).apply(i, Biome::new));

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) {
        this(downfall > 0.0F, temperature, downfall);
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public MobSpawnSettings getMobSettings() { return MobSpawnSettings.EMPTY; }
    public MobSpawnSettings m_47518_() { return getMobSettings(); }

    public int getWaterColor() { return 4159204; }


    public boolean hasPrecipitation() { return hasPrecipitation; }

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
