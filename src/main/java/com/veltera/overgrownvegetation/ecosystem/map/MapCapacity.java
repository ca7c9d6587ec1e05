/*
 * Works out how many animals and villagers a map cell can hold and which creature types fill it. A
 * cell id is a packed chunk position of cell coordinates, and each cell spans 2^shift chunks per
 * side. compute samples one biome at the cell centre and asks villageIn whether any chunk in the
 * cell is a village placement spot. infoFor then combines the table-driven animal count, the
 * village bonus and the biome's spawn mix. Mixes are built once per biome holder and kept for good
 * in a synchronized identity map.
 */
package com.veltera.overgrownvegetation.ecosystem.map;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * 升の器。biome → {cap, 動物内訳}。
 * biome のスポーン重みを正規化した内訳を、biome ごとに一度だけ引いて覚えておく。
 */
public final class MapCapacity {

    /** 内訳。重み付き抽選。 */
    public static final class Mix {
        final EntityType<?>[] types;
        final double[] cum;   // 累積(最後は 1.0)
        final double[] hp;    // 各 max health

        /**
         * Builds a cumulative distribution, counting weights below 1 as 1. Example: weights 8, 10,
         * 12, 10 sum to 40 and give cum 0.2, 0.45, 0.75, 1.0. The lists must be the same length
         * and must not be empty.
         */
        Mix(List<EntityType<?>> ts, List<Integer> ws) {
            this.types = ts.toArray(new EntityType[0]);
            this.cum = new double[types.length];
            this.hp = new double[types.length];
            double sum = 0;
            for (int i = 0; i < types.length; i++) {
                sum += Math.max(1, ws.get(i));
                cum[i] = sum;
                hp[i] = maxHealth(types[i]);
            }
            for (int i = 0; i < types.length; i++) {
                cum[i] /= sum;
            }
        }

        /** 乱数 [0,1) で 1 体の型を選ぶ。 */
        int pick(double r01) {
            // Linear scan for the first bucket above r01. With the cum above, 0.5 picks index 2.
            // Anything not below a bucket, such as 1.0 or a rounding shortfall, falls to the last
            // index.
            for (int i = 0; i < cum.length; i++) {
                if (r01 < cum[i]) {
                    return i;
                }
            }
            return cum.length - 1;
        }
    }

    /**
     * Keyed by holder identity, not equality, and never cleared; the same biome reached through a
     * different holder object gets its own entry.
     */
    private static final Map<Holder<Biome>, Mix> MIXES = new IdentityHashMap<>();
    private static Mix fallback;

    /**
     * Built lazily on first use. When reached through mixOf it runs inside the MIXES lock.
     */
    private static Mix fallback() {
        if (fallback == null) {
            fallback = new Mix(List.of(EntityType.f_20557_, EntityType.f_20510_,
                    EntityType.f_20520_, EntityType.f_20555_), List.of(8, 10, 12, 10));
        }
        return fallback;
    }

    /** biome の自然種の正規化重み(1 度きりの lookup、永久キャッシュ)。 */
    public static Mix mixOf(Holder<Biome> biome) {
        // The lock covers both lookup and insert, so concurrent callers build at most one Mix per
        // holder.
        synchronized (MIXES) {
            Mix m = MIXES.get(biome);
            if (m != null) {
                return m;
            }
            List<EntityType<?>> ts = new ArrayList<>();
            List<Integer> ws = new ArrayList<>();
            for (MobSpawnSettings.SpawnerData s
                    : biome.m_203334_().m_47518_().m_151798_(MobCategory.CREATURE).m_146338_()) {
                if (!DefaultAttributes.m_22301_(s.f_48404_)) {
                    continue; // 既定の属性が登録されていない型は数えない
                }
                ts.add(s.f_48404_);
                ws.add(s.m_142631_().m_146281_());
            }
            // A biome with no usable creature entries shares the fallback mix, so a stored Mix is
            // never empty.
            m = ts.isEmpty() ? fallback() : new Mix(ts, ws);
            MIXES.put(biome, m);
            return m;
        }
    }

    /**
     * tag("#id")/biome(id) の最初に当たった値(負は 0)。当たらなければ、
     * 自然スポーンの動物がいない biome は 0、それ以外は既定値。
     */
    public static int animalsFor(Holder<Biome> biome, MapTable table) {
        // Entries are tried in the map's own iteration order and the first match wins. Keys that
        // fail to parse as an id are skipped.
        for (var e : table.biomeFull.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("#")) {
                ResourceLocation id = ResourceLocation.m_135820_(key.substring(1));
                if (id != null && biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, id))) {
                    return Math.max(0, e.getValue());
                }
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(key);
                if (id != null && biome.m_203373_(id)) {
                    return Math.max(0, e.getValue());
                }
            }
        }
        // 自然スポーンの動物がいない biome は器 0。
        if (biome.m_203334_().m_47518_().m_151798_(MobCategory.CREATURE).m_146337_()) {
            return 0;
        }
        return table.defaultFull;
    }

    /** 器:biome + 村の有無で確定。 */
    public static Info infoFor(Holder<Biome> biome, boolean hasVillage, MapTable table) {
        return new Info(animalsFor(biome, table),
                hasVillage ? table.villageFull : 0, mixOf(biome));
    }

    /** 升の器({@link #biomeAt} + {@link #villageIn} で確定)。 */
    public static Info compute(ServerLevel level, long id, int shift, MapTable table) {
        // The biome comes from the low-resolution noise at the centre, not from loaded chunks, so
        // this works for cells nobody has visited.
        Holder<Biome> biome = biomeAt(level, id, shift);
        return infoFor(biome, villageIn(level, id, shift), table);
    }

    /** 升の代表 biome。升中央の低解像度ノイズ 1 サンプル。 */
    public static Holder<Biome> biomeAt(ServerLevel level, long id, int shift) {
        // Example with shift 2: span is 64 blocks, and cell x 3 has its centre at 3*16*4 + 32 =
        // 224.
        int span = 16 << shift;
        int centerX = ChunkPos.m_45592_(id) * 16 * (1 << shift) + span / 2;
        int centerZ = ChunkPos.m_45602_(id) * 16 * (1 << shift) + span / 2;
        return noiseBiome(level, centerX, centerZ);
    }

    /** 単点の低解像度ノイズ biome。 */
    private static Holder<Biome> noiseBiome(ServerLevel level, int blockX, int blockZ) {
        // Coordinates are in quarter-block units (block >> 2), and the fixed vertical sample 16 is
        // block height 64.
        return level.m_7726_().m_8481_().m_62218_()
                .m_203407_(blockX >> 2, 16, blockZ >> 2, level.m_7726_().m_214994_().m_224579_());
    }

    /**
     * 升内のどれかのチャンクが村の配置点で、その中央の biome に村が建ち得るか。
     */
    public static boolean villageIn(ServerLevel level, long id, int shift) {
        Holder<StructureSet> villages = level.m_9598_()
                .m_175515_(Registries.f_256998_)
                .m_203636_(BuiltinStructureSets.f_209820_).orElse(null);
        // Without the village structure set in the registry, no cell counts as having a village.
        if (villages == null) {
            return false;
        }
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        int per = 1 << shift;
        int startX = ChunkPos.m_45592_(id) << shift;
        int startZ = ChunkPos.m_45602_(id) << shift;
        // Checks per × per chunks, so the cost grows with the square of the cell width; shift 3
        // means 64 placement checks.
        for (int dx = 0; dx < per; dx++) {
            for (int dz = 0; dz < per; dz++) {
                int cx = startX + dx;
                int cz = startZ + dz;
                if (!villages.m_203334_().f_210004_().m_255071_(state, cx, cz)) {
                    continue;
                }
                // biome はチャンク中央の 1 サンプル。
                Holder<Biome> biome = noiseBiome(level, (cx << 4) + 8, (cz << 4) + 8);
                // A placement spot only counts if at least one village structure in the set
                // accepts the biome at that chunk.
                for (var sel : villages.m_203334_().f_210003_()) {
                    if (sel.f_210026_().m_203334_().m_226559_().m_203333_(biome)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** 型の既定の最大体力。取れなければ 10。 */
    static double maxHealth(@Nullable EntityType<?> type) {
        // Types without registered default attributes, or whose lookup throws, count as 10.
        if (type != null && DefaultAttributes.m_22301_(type)) {
            try {
                return DefaultAttributes.m_22297_(type)
                        .m_22253_(Attributes.f_22276_);
            } catch (RuntimeException ignored) {
                // 属性が引けない → 10 として扱う。
            }
        }
        return 10.0;
    }

    /** 村人1人の器寄与。 */
    static double villagerHealth() {
        return maxHealth(EntityType.f_20492_);
    }

    /**
     * The registry key as a namespace:path string, used for command output.
     */
    static String id(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type).toString();
    }

    /** 升の器:動物と村人の定員、動物の内訳。 */
    public record Info(int animals, int villagers, Mix mix) {
        /**
         * Total occupancy is the plain sum; villagers are 0 when the cell has no village.
         */
        public int full() {
            return animals + villagers;
        }

    }

    private MapCapacity() {
    }
}
