// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.MobSpawnSettings (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns, by category. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(new EnumMap<>(MobCategory.class));

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.create(List.of()));
    }
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) { return getMobs(category); }

    /** A kind of mob with its weight and group size. */
    public static class SpawnerData {
        public final EntityType<?> type;
        public final EntityType<?> f_48404_;
        public final int weight;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            // The type is stored as given. The public constructor replaces a type of the MISC
            // category with the pig.
            this.weight = weight;
            this.type = type;
            this.f_48404_ = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public net.minecraft.util.random.Weight m_142631_() { return net.minecraft.util.random.Weight.of(weight); }
    }
}
