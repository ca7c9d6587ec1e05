package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/**
 * Filters the <b>wild</b> spawns of ordinary mobs in overgrown biomes —
 * spawners, eggs and command spawns are untouched.
 *
 * <ul><li>Fully overgrown biome — cancelled.</li>
 * <li>Partly overgrown biome — cancelled on {@link ModTags#CORRUPTED} ground;
 * otherwise the mob may be infected with
 * {@link OvergrownVegetationConfig.Common#overgrownBiomeWildSpawnInfectChance}.</li></ul>
 *
 * <p>Parasitized mobs ({@link ParasitizedMob}), blight ferns and mobs with a
 * {@link MobGroup} are never filtered.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownBiomeSpawnFilter {
    /** The spawn types treated as wild. */
    private static final EnumSet<MobSpawnType> WILD_SPAWN_TYPES = EnumSet.of(
            MobSpawnType.NATURAL,
            MobSpawnType.CHUNK_GENERATION,
            MobSpawnType.PATROL,
            MobSpawnType.REINFORCEMENT,
            MobSpawnType.JOCKEY);

    /**
     * Low priority lets handlers at higher priority run first, so their cancellations are seen by
     * the check below.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // A spawn that is already cancelled is neither filtered again nor infected.
        if (event.isSpawnCancelled()) return;
        if (!OvergrownVegetationConfig.COMMON.overgrownBiomeBlockWildSpawns.get()) return;
        // Spawner, spawn-egg and command spawns are missing from the set, so they pass unchanged.
        if (!WILD_SPAWN_TYPES.contains(event.getSpawnType())) return;

        Mob mob = event.getEntity();
        if (mob instanceof ParasitizedMob || mob instanceof BlightFernEntity) return;
        // Group mobs spawn on purpose and are left alone.
        if (MobGroup.of(mob) != null) return;

        // Spawns whose level is not a ServerLevel go through unfiltered.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = mob.blockPosition();
        Holder<Biome> biome = level.getBiome(pos);

        if (!ModBiomes.isOvergrownLike(biome)) return;

        if (!ModBiomes.isFullyOvergrown(biome)) {
            // Partly overgrown: cancel only on corrupted ground, otherwise maybe infect.
            if (level.getBlockState(pos.below()).is(ModTags.CORRUPTED)) {
                event.setSpawnCancelled(true);
                return;
            }
            double infectChance = OvergrownVegetationConfig.COMMON.overgrownBiomeWildSpawnInfectChance.get();
            // A chance of zero or less skips the roll. The draw uses the mob's own random source.
            if (infectChance > 0.0 && mob.getRandom().nextDouble() < infectChance) {
                SporeInfectionEffects.infect(mob, 0);
            }
            return;
        }
        // Fully overgrown biomes cancel every wild spawn that gets this far, whatever the ground.
        event.setSpawnCancelled(true);
    }

    private OvergrownBiomeSpawnFilter() {
    }
}
