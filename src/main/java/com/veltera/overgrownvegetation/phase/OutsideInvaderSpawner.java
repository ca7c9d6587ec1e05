package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.td.TdHostiles;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * OUTSIDE invaders. They spawn around players on ground that is not an
 * overgrown biome, drawn from the phase's outside spawn pool.
 *
 * <p>Group-1 carriers form a separate pool with their own phase settings and
 * are counted over the ground-anchored box of {@link OvergrownBiomeSpawner}.
 * The nether rule of {@link OvergrownSpawnProfile#netherRuleAllows} filters both
 * pools. {@link SpawnFit} checks that the mob fits at the chosen floor.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OutsideInvaderSpawner {
    /**
     * A spawn picks up to this many random positions around the player; if none passes every
     * check, nothing spawns for that player this round.
     */
    private static final int ATTEMPTS = 6;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Keeps the period at least one tick, so a zero or negative config value still gives a
        // usable interval.
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.overgrownSpawnIntervalTicks.get());
        if (!TickPhases.isDue(level.getGameTime(), 30, interval)) return;

        int phase = PhaseData.get(level).getPhase();
        if (phase < 1) return; // pre-P1: no outside invaders

        PhaseTable pt = DesignData.phases();
        List<EntityType<?>> overgrownPool = new ArrayList<>();
        List<EntityType<?>> g1Pool = new ArrayList<>();
        boolean isNether = NetherSurface.applies(level);
        // The nether rule is applied before the split, so a rejected type is absent from both
        // pools.
        for (EntityType<?> type : MobStats.outsideSpawnPool(phase)) {
            if (!OvergrownSpawnProfile.netherRuleAllows(isNether, type)) continue;
            if (MobGroup.of(type) == MobGroup.GROUP_1) g1Pool.add(type);
            else overgrownPool.add(type);
        }

        // The two pools run independently, so one due tick can spawn up to one mob per pool for
        // each player.
        runPool(level, pt.outsideSpawns(phase), overgrownPool, false);
        // Group 1 carriers run with their own settings.
        runPool(level, pt.carrierSpawns(phase), g1Pool, true);
    }

    private static void runPool(ServerLevel level, PhaseTable.OutsideSpawnSettings settings,
                                List<EntityType<?>> pool, boolean carriers) {
        // The empty check also guards the draw below, since nextInt(0) throws.
        if (!settings.enabled() || pool.isEmpty()) return;
        double chance = settings.chance();
        int maxNearby = settings.maxNearby();
        int minDistance = settings.minDistance();
        int maxDistance = settings.maxDistance();
        RandomSource random = level.random;

        for (ServerPlayer player : level.players()) {
            // nextDouble is in [0, 1), so a chance of 0 never spawns and a chance of 1 or more
            // always passes the roll.
            if (player.isSpectator() || random.nextDouble() >= chance) continue;
            BlockPos center = player.blockPosition();

            // The type is drawn before the blocks and the cap. A blocked draw skips this player
            // for the round instead of drawing again.
            EntityType<?> type = pool.get(random.nextInt(pool.size()));
            if (TdHostiles.blocksSpawn(level, type, center)
                    // Peaceful rules may block this type; checked before the nearby count.
                    || Peaceful.blocksSpawn(level, type)) continue;
            // The group-1 carrier pool is counted over the ground-anchored count box;
            // the other pool keeps a plain box around the player.
            AABB budgetBox = carriers
                    ? OvergrownBiomeSpawner.countBox(center,
                    OvergrownBiomeSpawner.countGroundY(level, center), maxDistance)
                    : new AABB(center).inflate(maxDistance);
            // Counts every live mob whose type is in this pool, not just the drawn type, so the
            // cap is shared by the whole pool.
            int nearby = level.getEntitiesOfClass(Mob.class, budgetBox,
                    mob -> pool.contains(mob.getType())).size();
            // A maxNearby of zero or less stops this pool from spawning at all.
            if (nearby >= maxNearby) continue;

            trySpawnOutside(level, player, type, minDistance, maxDistance, random);
        }
    }

    /**
     * Resolves the given ids into a list of distinct, naturally spawning entity
     * types; unknown ids are skipped.
     */
    public static List<EntityType<?>> poolFor(List<String> biomeTags) {
        // Keeps the first occurrence of each type and the input order. Ids that fail to resolve or
        // lack natural spawns are dropped.
        List<EntityType<?>> pool = new ArrayList<>();
        for (String id : biomeTags) {
            EntityType<?> type = resolve(id);
            if (type != null && MobStats.naturalSpawn(type) && !pool.contains(type)) {
                pool.add(type);
            }
        }
        return pool;
    }

    /**
     * @return the registered type for a bare path (mod namespace) or full
     * resource location, or {@code null} if there is none.
     */
    @Nullable public static EntityType<?> resolve(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        // A bare path such as "foo" parses into the default namespace, so only ids without a colon
        // move to the mod namespace. An explicit "minecraft:zombie" stays vanilla.
        if (rl.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) && !id.contains(":")) {
            rl = OvergrownVegetation.id(rl.getPath());
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
    }

    private static boolean trySpawnOutside(ServerLevel level, ServerPlayer player, EntityType<?> type,
                                           int minDistance, int maxDistance, RandomSource random) {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Uniform over [minDistance, maxDistance] inclusive; maxDistance must not be below
            // minDistance or nextInt throws. With 24 and 48, nextInt(25) gives 24..48.
            int distance = minDistance + random.nextInt(maxDistance - minDistance + 1);
            // Rounding the polar offset can move the real distance by up to about one block from
            // the drawn one.
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            // x >> 4 floors toward negative infinity, so x = -1 maps to chunk -1, not 0. Unloaded
            // chunks are skipped, not read.
            if (!LoadedChunks.loaded(level, x >> 4, z >> 4)) continue;

            BlockPos floor = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (floor == null) continue;

            // Outside invaders never spawn inside an overgrown biome.
            if (ModBiomes.isOvergrownLike(level.getBiome(floor))) continue;
            // Both the floor block and the block above it must hold no fluid.
            if (!level.getFluidState(floor).isEmpty() || !level.getFluidState(floor.above()).isEmpty()) continue;
            // Same admission as the other spawn sites.
            if (!SpawnFit.fits(level, type, floor)) continue;

            Entity invader = type.create(level, null, floor, MobSpawnType.NATURAL, false, false);
            // A null entity ends every attempt, since another position would create the same type
            // again.
            if (invader == null) return false;
            level.addFreshEntity(invader);
            return true;
        }
        return false;
    }

    private OutsideInvaderSpawner() {}
}
