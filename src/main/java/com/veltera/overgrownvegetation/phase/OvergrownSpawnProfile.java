package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.NetherOvergrowthVariant;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Per-species overgrown spawn profile. Pairs the <b>eligibility</b> check
 * (asked of {@link MobStats#spawnsIn}) with the local <b>probability
 * arguments</b> used by the spawner: weight, cluster size and spawn chance.
 *
 * <p>{@link #forType} is {@link #ZERO} for any mob that does not spawn
 * naturally.
 */
public final class OvergrownSpawnProfile {

    /**
     * The two-argument form sets spawnChance to 1.0, so every drawn candidate of that species
     * spawns.
     */
    public record Profile(double weight, int clusterMax, double spawnChance) {
        public Profile(double weight, int clusterMax) { this(weight, clusterMax, 1.0); }
    }

    /**
     * The spawn place for an overgrowth variant: SWAMP or JUNGLE, and OCEAN
     * when there is no variant.
     */
    public static MobStat.SpawnPlace placeOf(@Nullable OvergrowthVariant variant) {
        if (variant == null) return MobStat.SpawnPlace.OCEAN;
        return variant.isSwamp() ? MobStat.SpawnPlace.SWAMP : MobStat.SpawnPlace.JUNGLE;
    }

    /**
     * The spawn place for a biome. Overgrown nether biomes fold to JUNGLE; all
     * others go through their {@link OvergrowthVariant}.
     */
    public static MobStat.SpawnPlace placeOf(Holder<Biome> holder) {
        // Nether overgrowth is checked first, so those biomes never reach OvergrowthVariant.
        if (isNetherOvergrowth(holder)) return MobStat.SpawnPlace.JUNGLE;
        return placeOf(OvergrowthVariant.fromBiome(holder));
    }

    private static boolean isNetherOvergrowth(Holder<Biome> holder) {
        // A biome holder without a registry key never counts as nether overgrowth.
        return holder.unwrapKey()
                .map(key -> NetherOvergrowthVariant.fromKey(key) != null)
                .orElse(false);
    }

    /**
     * Whether {@code type} can spawn at {@code y} in the given biome.
     */
    public static boolean allowedIn(Holder<Biome> holder, int y, EntityType<?> type) {
        // The climax biome only allows spawns when the climax config enables natural spawns.
        if (ModBiomes.isClimax(holder)) {
            // With climax natural spawns off, every type is refused here, before the nether and
            // MobStats checks.
            if (!DesignData.climax().naturalSpawns()) return false;
        }
        // The overgrown End endorses no mob here.
        if (holder.is(ModBiomes.OVERGROWN_END)) return false;
        boolean isNether = isNetherOvergrowth(holder);
        if (!netherRuleAllows(isNether, type)) return false;
        return MobStats.spawnsIn(type, y, placeOf(holder));
    }

    /**
     * The nether-pool split, extracted so it is testable off a live biome.
     *
     * <p>Nether-native species belong ONLY to overgrown-nether terrain, and
     * GROUP-1 mobs that are not nether-native never enter it. The {@code false}
     * arm forbids nether-native species everywhere else.
     */
    public static boolean netherRuleAllows(boolean isNether, EntityType<?> type) {
        boolean nativeBit = type.is(ModTags.NETHER_NATIVE);
        // In nether terrain only non-native GROUP_1 mobs are refused. Elsewhere only nether-native
        // mobs are refused.
        if (isNether) return nativeBit || MobGroup.of(type) != MobGroup.GROUP_1;
        return !nativeBit;
    }

    // ── The probability arguments. ──

    public static final Profile ZERO = new Profile(0, 0);

    /** Rare wanderer (falcimnes etc): occasionally present. */
    private static final double RARE_CHANCE = 0.08;
    /** Sky mob at the canopy: occasionally swoops by. */
    private static final double SKY_CHANCE = 0.04;

    /** Per-species profiles keyed by entity id path. Mobs absent here fall back
     *  to {@link #groupDefault} for their group. */
    private static final Map<String, Profile> BY_ID = Map.ofEntries(
            Map.entry("protophasma", new Profile(20, 5)),
            Map.entry("stenodictya_lobata", new Profile(16, 4)),
            Map.entry("xenacanthus", new Profile(12, 3)),
            Map.entry("arthropleura", new Profile(5, 2)),
            Map.entry("lithopleura", new Profile(6, 2)),
            Map.entry("spelaeopleura", new Profile(10, 4)),
            Map.entry("rhizodus", new Profile(3, 1)),
            Map.entry("petrolacosaurus", new Profile(4, 3)),
            Map.entry("hylonomus", new Profile(4, 3)),
            Map.entry("ianthasaurus", new Profile(2, 2)),
            Map.entry("phalangiotarbus", new Profile(2, 1)),
            Map.entry("meganeura", new Profile(2, 2)),
            Map.entry("coelurosauravus", new Profile(3, 1)),
            Map.entry("arbora", new Profile(14, 6)),
            Map.entry("velophyll", new Profile(4, 1)),
            Map.entry("overgrown_shielder", new Profile(2, 1)),
            Map.entry("falcimnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("scutimnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("acumnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("bathymnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("erebomnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("voramnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("fodimnes", new Profile(0.6, 1, RARE_CHANCE)),
            Map.entry("phyllosens", new Profile(0.8, 1, RARE_CHANCE)),
            Map.entry("sporophyll", new Profile(0.8, 1, RARE_CHANCE)),
            Map.entry("pedicula", new Profile(0.3, 1, SKY_CHANCE)),
            Map.entry("orthacanthus", new Profile(2, 1)),
            Map.entry("megarachne", new Profile(2, 2)),
            Map.entry("parasitized_cow", new Profile(6, 3)),
            Map.entry("parasitized_sheep", new Profile(6, 3)),
            Map.entry("parasitized_pig", new Profile(6, 3)),
            Map.entry("parasitized_zombie", new Profile(4, 2)),
            Map.entry("parasitized_creeper", new Profile(3, 1)),
            Map.entry("parasitized_spider", new Profile(4, 2)));

    /**
     * A null group and any group not listed read ZERO, which has weight 0 and cluster 0.
     */
    private static Profile groupDefault(@Nullable MobGroup group) {
        if (group == null) return ZERO;
        return switch (group) {
            case GROUP_1, GROUP_2 -> new Profile(6, 3);
            case GROUP_3 -> new Profile(3, 2);
            default -> ZERO; // other groups are muted by default
        };
    }

    /** The profile for one type; {@link #ZERO} for mobs without natural spawns. */
    public static Profile forType(EntityType<?> type) {
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // The eligibility gate: a mob without natural spawns gets 0 here.
        if (!MobStats.naturalSpawn(type)) return ZERO;
        // Only the path is looked up, so the same path under any namespace gets the same entry. An
        // exact entry wins over the group default even when its weight is lower. Map.ofEntries
        // throws at class load on a duplicate key.
        Profile exact = BY_ID.get(rl.getPath());
        return exact != null ? exact : groupDefault(MobGroup.of(type));
    }

    /** Weight in the spawn draw — bias among the eligible mobs. */
    public static double weight(EntityType<?> type) { return forType(type).weight(); }

    /** Fraction of candidates that actually spawn. */
    public static double spawnChance(EntityType<?> type) { return forType(type).spawnChance(); }

    /**
     * Matched on the id path only, like BY_ID.
     */
    private static final Set<String> AQUATIC_IDS = Set.of(
            "rhizodus", "xenacanthus", "orthacanthus", "megarachne",
            "bathymnes");

    /** Whether this mob is one of the aquatic species. */
    public static boolean isAquatic(EntityType<?> type) {
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return AQUATIC_IDS.contains(rl.getPath());
    }

    /** Cave mobs spawn in caves but not on the surface. */
    public static boolean isCave(EntityType<?> type) {
        // A mob that spawns both in caves and on the surface is not a cave mob.
        return MobStats.spawnsInCaves(type) && !MobStats.spawnsOnSurface(type);
    }

    /** Sky mobs belong at the canopy, not the forest floor. */
    public static boolean isSky(EntityType<?> type) {
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return SKY_IDS.contains(rl.getPath());
    }
    /**
     * Read only inside isSky, so declaring it after its use does not affect class initialisation.
     */
    private static final Set<String> SKY_IDS = Set.of("pedicula");

    private OvergrownSpawnProfile() {}
}
