/*
 * Decides on the server whether a non-player's death counts as an infection, and reacts to it. A
 * listed species begins a corpse collapse, and any other mob that is not plant-side leaves blight
 * ferns. While a collapse is under way the victim's drops are cancelled, so onLivingDrops relies
 * on CorpseCollapse.begin having already run for that entity.
 */
package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class G1Infection {

    private G1Infection() {}

    /**
     * LOW priority lets handlers at higher priority cancel the death first, and a cancelled death
     * is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Deaths at positions that ChunkEdgeGuard reports as not loaded are skipped, so neither a
        // collapse nor fern placement happens there.
        if (!ChunkEdgeGuard.isLoaded(level, entity.m_20183_())) return;

        if (!isInfectionDeath(entity, event.getSource())) return;

        G1Species species = G1Species.ofVictim(entity);
        if (species != null) {
            CorpseCollapse.begin(entity, species);
        } else if (entity instanceof Mob && !SporeExposureTracker.isPlantSide(entity)) {
            BlightFernPlacement.spawnFromDeath(level, entity.m_20183_());
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (CorpseCollapse.isCollapsing(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Players bypass the MOB_INFECTION world setting, and so do non-players whose m_20194_ is
     * null. A null m_7639_ fails the instanceof test, so such a death counts as infection only
     * through the damage type check.
     */
    public static boolean isInfectionDeath(LivingEntity entity, DamageSource source) {
        if (!(entity instanceof Player) && entity.m_20194_() != null
                && !WorldDifficultyData.on(entity.m_20194_(), DifficultySetting.MOB_INFECTION)) {
            return false;
        }
        if (source.m_276093_(ModDamageTypes.SPORE_INFECTION)) return true;
        return source.m_7639_() instanceof LivingEntity attacker
                && PlantSideRules.isInfector(attacker);
    }
}
