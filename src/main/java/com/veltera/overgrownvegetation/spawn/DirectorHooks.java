/*
 * Connects the spawn table to the director. Before a server starts, register adds each director
 * land species as a nursery spawn and installs PlantMarch::begin as the marcher, once per run
 * because of a static flag. The breaker, marchable, packFollower and roleOf lookups share a cached
 * Sets record. That cache is rebuilt whenever DesignData.spawns() returns a table object other
 * than the one it was built from. pickG1 and pickPlant make weighted random picks straight from
 * the live table, and groupOf and gateOf map a mob's group to a wave gate.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.BaseRaids;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModCrawlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 把刷怪表接进导演系统：注册导演刷怪与行进者，并按当前表缓存各类兵种名单。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DirectorHooks {

    /**
     * The flag is set before the loop inside a synchronized method, so a second call never
     * registers anything again.
     */
    private static boolean registered;

    private DirectorHooks() {
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        register();
    }

    /**
     * 只注册一次：表里导演可刷的陆地兵种进 ForestDirector 的刷怪名单，并注册行进者。
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (SpawnTable.Species species : DesignData.spawns().species) {
            if (!directorSpecies(species)) {
                continue;
            }
            EntityType<?> type = species.type();
            if (type == null) {
                continue;
            }
            // The captured type is cast unchecked to a Mob type when the supplier is invoked.
            ForestDirector.registerNurserySpawn(() -> (EntityType<? extends net.minecraft.world.entity.Mob>) type);
        }
        BaseRaids.registerMarcher(PlantMarch::begin);
    }

    /**
     * 导演可刷的陆地兵种：director: true、不是 g1、属于 g2/g3，且栖息地含陆地。
     */
    static boolean directorSpecies(SpawnTable.Species species) {
        // Example: a ground species in group 3 with director true and no g1 qualifies; the same
        // species in group 1 or 4 does not.
        return species.director()
                && species.g1() == null
                && (species.group() == 2 || species.group() == 3)
                && species.habitats().contains(SpawnTable.Habitat.GROUND);
    }

    /**
     * The record keeps its source table so sets() can tell whether the cache still matches.
     */
    private record Sets(SpawnTable table, Set<EntityType<?>> breakers,
                        Set<EntityType<?>> marchers, Set<EntityType<?>> followers,
                        Map<EntityType<?>, SpawnTable.Role> roles) {
    }

    @Nullable
    private static volatile Sets sets;

    /** 该不该去砸墙：按当前表计算。 */
    public static boolean breaker(EntityType<?> type) {
        return sets().breakers.contains(type);
    }

    /** 能否加入行进：与导演刷怪名单相同。 */
    public static boolean marchable(EntityType<?> type) {
        return sets().marchers.contains(type);
    }

    public static boolean packFollower(EntityType<?> type) {
        return sets().followers.contains(type);
    }

    /** 陆地兵种在表里的 role，没有则为 null。 */
    @Nullable
    public static SpawnTable.Role roleOf(EntityType<?> type) {
        return sets().roles.get(type);
    }

    private static Sets sets() {
        SpawnTable table = DesignData.spawns();

        Sets current = sets;
        // The table is compared by identity, not equality, so reloading to an equal but new table
        // object still forces a rebuild.
        if (current != null && current.table() == table) {
            return current;
        }
        Set<EntityType<?>> breakers = new HashSet<>();
        Set<EntityType<?>> marchers = new HashSet<>();
        Set<EntityType<?>> followers = new HashSet<>();
        Map<EntityType<?>, SpawnTable.Role> roles = new HashMap<>();
        for (SpawnTable.Species species : table.species) {
            EntityType<?> type = species.type();
            if (type == null) {
                continue;
            }
            if (species.breaker()) {
                breakers.add(type);
            }
            if (directorSpecies(species)) {
                marchers.add(type);
            }
            if (species.packs()) {
                followers.add(type);
                // A packing species also makes every resolved packWith partner a follower.
                for (SpawnTable.PackWith with : species.packWith()) {
                    if (with.type() != null) {
                        followers.add(with.type());
                    }
                }
            }
            if (species.role() != null
                    && species.habitats().contains(SpawnTable.Habitat.GROUND)) {
                roles.put(type, species.role());
            }
        }
        // GREGARIA 不算跟群者。
        followers.remove(ModCrawlers.GREGARIA.get());
        // 有 role 的陆地兵种也算跟群者。
        roles.keySet().forEach(followers::add);
        // The published sets and map are immutable copies.
        current = new Sets(table, Set.copyOf(breakers), Set.copyOf(marchers),
                Set.copyOf(followers), Map.copyOf(roles));
        sets = current;
        return current;
    }

    /** 按权重抽一个导演可刷的陆地 g1 种类；没有候选时为 ZOMBIE。 */
    public static G1Species pickG1(RandomSource random) {
        double total = 0.0;
        for (SpawnTable.Species species : DesignData.spawns().species) {
            if (species.g1() != null && species.director()
                    && species.habitats().contains(SpawnTable.Habitat.GROUND)) {
                total += species.weight();
            }
        }

        // With a total of 0 the roll is 0, and the first candidate is returned at once because 0 -
        // weight is at most 0.
        double roll = random.m_188500_() * total;
        G1Species type = G1Species.ZOMBIE;
        for (SpawnTable.Species species : DesignData.spawns().species) {
            if (species.g1() == null || !species.director()
                    || !species.habitats().contains(SpawnTable.Habitat.GROUND)) {
                continue;
            }
            // type tracks the last candidate seen, so if rounding leaves roll above 0 the last
            // candidate is returned; ZOMBIE comes back only when there are no candidates.
            type = species.g1();
            roll -= species.weight();
            if (roll <= 0.0) {
                return type;
            }
        }
        return type;
    }

    /** 兵种的群号，未知时为 2。 */
    public static int groupOf(EntityType<?> type) {
        MobGroup group = MobGroup.of(type);
        // Types with no group fall back to group 2.
        return group == null ? 2 : group.number();
    }

    /** 群号对应的波次闸门：4 及以上为混合，3 为 G3，其余为 G2。 */
    public static DirectorGates.Gate gateOf(int group) {
        // Groups 4 and 5 map to WAVE_MIXED, 3 to WAVE_G3, and 0, 1 or 2 to WAVE_G2.
        return group >= 4 ? DirectorGates.Gate.WAVE_MIXED
                : group == 3 ? DirectorGates.Gate.WAVE_G3 : DirectorGates.Gate.WAVE_G2;
    }

    /**
     * 在导演可刷的陆地兵种里按权重（乘以闸门强度）抽一个，只收闸门已开的；
     * {@code group} 为 0 表示不限群。没有候选时返回 null。
     */
    @Nullable
    public static EntityType<?> pickPlant(ServerLevel level, RandomSource random, int group) {
        List<EntityType<?>> candidates = new ArrayList<EntityType<?>>();
        List<Double> weights = new ArrayList<Double>();
        double total = 0.0;
        for (SpawnTable.Species species : DesignData.spawns().species) {
            if (!directorSpecies(species) || (group != 0 && species.group() != group)) {
                continue;
            }
            EntityType<?> type = species.type();
            if (!DirectorGates.speciesOpen(level, type)) {
                continue;
            }
            // The table weight is scaled by the gate's current strength; species whose product is
            // 0 or less are dropped.
            double weight = species.weight() * DirectorGates.speciesStrength(level, type);
            if (type == null || weight <= 0.0) {
                continue;
            }
            candidates.add(type);
            weights.add(weight);
            total += weight;
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // Example: weights 2.0 and 6.0 give total 8. A random value of 0.3 rolls 2.4, which leaves
        // 0.4 after the first candidate and -5.6 after the second, so the second is picked.
        double roll = random.m_188500_() * total;
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0.0) {
                return candidates.get(i);
            }
        }
        // Reached only if floating rounding leaves roll above 0 after every subtraction; the last
        // candidate is taken.
        return candidates.get(candidates.size() - 1);
    }

}
