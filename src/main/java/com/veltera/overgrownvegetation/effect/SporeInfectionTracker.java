package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.entity.SporophyllAura;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeExposure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

/**
 * Tracks spore exposure for living entities and drives the player infection ladder:
 *
 * <ul>
 *   <li><b>Initial infection</b>: sustained high concentration infects after a dwell time;
 *       concentration in the low band rolls an infection chance equal to the concentration
 *       percent on each roll interval. Leaving the band resets the timer.</li>
 *   <li><b>Expiry</b>: an expiring infection rises one level inside a sporophyll aura, is renewed
 *       or downgraded depending on the concentration and overgrown ground, or ends.</li>
 *   <li><b>Overgrown dwell</b>: continuous time on overgrown ground raises the infection level.</li>
 *   <li><b>Hive node</b>: a level-1 infection near a hive node in the overworld rises to level 2.</li>
 *   <li><b>Mobs</b>: sustained exposure above the mob threshold infects after a dwell time.</li>
 * </ul>
 *
 * <p>The mod's own creatures and parasitized mobs never track spore exposure.</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeInfectionTracker {

    /**
     * Runs on both sides for every entity after its tick; only living entities on the server
     * continue. Exempt types return before the player/mob split, so they never gain exposure
     * state.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (!(living.level() instanceof ServerLevel level)) {
            return;
        }

        // Cadence gate: only check every interval ticks, staggered by entity id.
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.sporeInfectionCheckIntervalTicks.get());
        // Adding the entity id spreads checks across ticks, and floorMod keeps the remainder
        // non-negative if the sum is negative. With interval 20 and id 7, this entity checks when
        // tickCount % 20 == 13.
        if (interval > 1 && Math.floorMod(living.f_19797_ + living.getId(), interval) != 0) {
            return;
        }

        // Exempt: the mod's own creatures and parasitized mobs never track spore exposure.
        if (living instanceof BlightFernEntity
                || living instanceof ParasitizedMob
                || living instanceof OvergrownNexusEntity
                || living instanceof DorgaArchelausTitanicaEntity
                || living instanceof PediculaEntity
        ) {
            return;
        }

        // Dead entities stop accumulating but keep whatever counters they had.
        if (!living.isAlive()) {
            return;
        }

        if (living instanceof Player player) {
            if (player.isSpectator()) {
                // Spectators have their exposure wiped and never accumulate any.
                resetAll(living);
                return;
            }
            tickPlayer(level, player, interval);
        } else {
            tickMob(level, living, interval);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Player
    // ═══════════════════════════════════════════════════════════════════════════

    private static void tickPlayer(ServerLevel level, Player player, int interval) {
        EffectTable fx = DesignData.effects();
        SporeExposure state = OvAttach.getData(player, ModAttachments.SPORE_EXPOSURE);
        BlockPos pos = player.blockPosition();

        double percent = SporeConcentration.percentAt(level, pos);
        // Fully overgrown biome or inside a sporophyll aura.
        boolean overgrown = ModBiomes.isFullyOvergrown(level.getBiome(pos)) || SporophyllAura.isInside(level, pos);

        MobEffectInstance existing = player.getEffect(ModMobEffects.SPORE_INFECTION);
        // -1 stands for uninfected, so the later `< 1` tests include both uninfected and level 0.
        int level0 = existing == null ? -1 : existing.getAmplifier();

        // ── Initial infection / expiry handling ──────────────────────────────────────────────────
        if (existing == null) {
            // Uninfected: count exposure, timers only.
            if (percent >= fx.playerHighMinPercent()) {
                // With interval 20 and a dwell of 200, infection lands on the tenth consecutive
                // high check.
                state.concentrationTicks += interval;
                if (state.concentrationTicks >= fx.playerHighDwellTicks()) {
                    state.concentrationTicks = 0;
                    SporeInfectionEffects.infect(player, 0);
                }
            } else if (percent >= fx.playerLowMinPercent()) {
                state.concentrationTicks += interval;
                if (state.concentrationTicks >= fx.playerLowRollIntervalTicks()) {
                    state.concentrationTicks = 0;
                    // Infection chance equals the concentration percent.
                    if (player.getRandom().nextDouble() * 100.0 < percent) {
                        SporeInfectionEffects.infect(player, 0);
                    }
                }
            } else {
                // Leaving the band resets the roll timer.
                state.concentrationTicks = 0;
            }
        } else {
            // Infected: no initial-infection accumulation.
            state.concentrationTicks = 0;
            // The effect will run out before the next check, so this is the last chance to renew,
            // raise or drop it. An endless stage (duration -1) never runs out.
            if (!existing.isInfiniteDuration() && existing.getDuration() <= interval) {
                // Inside a sporophyll aura an expiring infection below level 2 rises one level.
                if (level0 < 2
                        && SporophyllAura.isInside(level, pos)) {
                    SporeInfectionEffects.infect(player, level0 + 1);
                } else if (level0 == 0) {
                    // Level 0: re-apply only while the concentration stays at the continue threshold;
                    // otherwise the infection ends.
                    if (percent >= fx.level(0).continuePercent()) {
                        SporeInfectionEffects.infect(player, 0);
                    }
                } else if (level0 == 1) {
                    if (overgrown) {
                        SporeInfectionEffects.infect(player, 1);
                    } else {
                        // Off overgrown ground the level downgrades by 1, never cures.
                        SporeInfectionEffects.downgrade(player, 0);
                    }
                } else {
                    // Higher levels: overgrown ground renews them unless the level kills the player
                    // on expiry.
                    if (overgrown && !fx.level(level0).killPlayerOnExpiry()) {
                        SporeInfectionEffects.infect(player, level0);
                    }
                }
            }
        }

        // ── Overgrown-land dwell climbs ──────────────────────────────────────────────────────────
        // Below level 1: the level-1 dwell time on overgrown ground infects at level 1.
        // At level 1: the level-2 dwell time on overgrown ground infects at level 2.
        if (overgrown) {
            state.overgrownBiomeTicks += interval;
            // A target of 0 or less disables this climb, but the counter still accumulates.
            int climbTarget = fx.level(1).overgrownBiomeDwellTicks();
            if (level0 < 1) {
                if (climbTarget > 0 && state.overgrownBiomeTicks >= climbTarget) {
                    state.overgrownBiomeTicks = 0;
                    // level0 changes only on a successful infect, so the level-2 clock below can
                    // start in this same check.
                    if (SporeInfectionEffects.infect(player, 1)) {
                        level0 = 1;
                    }
                }
            }

            if (level0 == 1) {
                state.level2BiomeTicks += interval;
                int burstTarget = fx.level(2).overgrownBiomeDwellTicks();
                if (burstTarget > 0 && state.level2BiomeTicks >= burstTarget) {
                    state.level2BiomeTicks = 0;
                    if (SporeInfectionEffects.infect(player, 2)) {
                        level0 = 2;
                    }
                }
            } else {
                // Any level other than 1 clears the level-2 clock, so it restarts from zero on
                // reaching level 1.
                state.level2BiomeTicks = 0;
            }
        } else {
            // Not on overgrown land at all → every dwell clock resets.
            state.overgrownBiomeTicks = 0;
            state.level2BiomeTicks = 0;
        }

        // ── Hive node proximity ──────────────────────────────────────────────────────────────────
        // A level-1 infection within the giant tree core radius of a hive node in the overworld
        // rises to level 2.
        if (level0 == 1 && fx.level(2).giantTreeCoreRadius() > 0 && level.dimension() == Level.OVERWORLD) {
            double reach = fx.level(2).giantTreeCoreRadius();
            if (PhaseData.get(level).hasHiveNodeWithin(pos, reach)) {
                SporeInfectionEffects.infect(player, 2);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Mobs
    // ═══════════════════════════════════════════════════════════════════════════

    private static void tickMob(ServerLevel level, LivingEntity entity, int interval) {
        // Mobs only ever get level 0 here; no expiry or climb handling applies to them.
        if (entity.hasEffect(ModMobEffects.SPORE_INFECTION)) {
            // Already infected: reset the counter.
            resetConcentration(entity);
            return;
        }
        EffectTable fx = DesignData.effects();
        double percent = SporeConcentration.percentAt(level, entity.blockPosition());
        if (percent < fx.mobMinPercent()) {
            // Leaving the band resets the counter.
            resetConcentration(entity);
            return;
        }
        SporeExposure state = OvAttach.getData(entity, ModAttachments.SPORE_EXPOSURE);
        state.concentrationTicks += interval;
        if (state.concentrationTicks >= fx.mobDwellTicks()) {
            state.concentrationTicks = 0;
            SporeInfectionEffects.infect(entity, 0);
        }
    }

    /**
     * The hasData check avoids creating an attachment on entities that never had exposure.
     */
    private static void resetConcentration(LivingEntity entity) {
        if (OvAttach.hasData(entity, ModAttachments.SPORE_EXPOSURE)) {
            OvAttach.getData(entity, ModAttachments.SPORE_EXPOSURE).concentrationTicks = 0;
        }
    }

    private static void resetAll(LivingEntity entity) {
        if (OvAttach.hasData(entity, ModAttachments.SPORE_EXPOSURE)) {
            OvAttach.getData(entity, ModAttachments.SPORE_EXPOSURE).resetAll();
        }
    }

    private SporeInfectionTracker() {
    }
}
