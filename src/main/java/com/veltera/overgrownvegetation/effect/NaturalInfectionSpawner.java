package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/**
 * Natural, passive spore infection at spawn. Only {@code MobSpawnType.NATURAL} spawns are considered,
 * only from Phase 1 on, only for mobs tagged as phase-infectable, and only with the configured
 * {@code phase1InfectionChance}. Infection goes through {@link SporeInfectionEffects#infect} at level 0.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaturalInfectionSpawner {

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Spawner, breeding, command and world-generation spawns are not NATURAL, so they are
        // never infected here.
        if (event.getSpawnType() != MobSpawnType.NATURAL) {
            return;
        }
        Mob mob = event.getEntity();
        // Blight ferns and group members are never passively infected.
        if (mob instanceof BlightFernEntity || MobGroup.of(mob) != null) {
            return;
        }
        // Natural infection is gated to at least Phase 1.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            // PhaseData needs a ServerLevel. Any other level accessor, such as a world-generation
            // region, is skipped.
            return;
        }
        if (PhaseData.get(serverLevel).getPhase() < 1) {
            return;
        }
        // Targets are picked by tag, not species.
        if (!mob.getType().is(ModTags.PHASE_INFECTABLE_ANIMALS)) {
            return;
        }
        double chance = OvergrownVegetationConfig.COMMON.phase1InfectionChance.get();
        // A chance ≤ 0 turns natural infection off. With 0.25, a draw in [0, 1) below 0.25
        // infects, about one eligible spawn in four. A chance ≥ 1 infects every eligible spawn.
        if (chance <= 0.0 || mob.getRandom().nextDouble() >= chance) {
            return;
        }
        SporeInfectionEffects.infect(mob, 0);
    }

    private NaturalInfectionSpawner() {
    }
}
