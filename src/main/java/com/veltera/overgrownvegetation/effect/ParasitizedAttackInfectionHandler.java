package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobInfectionSpec;
import com.veltera.overgrownvegetation.spore.MobInfection;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Non-lethal hits from plant-side infectors: a hit player may start the
 * infection, a hit mob gets infected, and both receive a wound dose scaled by
 * the damage taken.
 *
 * <p>This is wired at {@link EventPriority#LOWEST} so other handlers that
 * modify damage or cancel the event run first.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParasitizedAttackInfectionHandler {

    private ParasitizedAttackInfectionHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        // Dead victims are skipped, as are hits that bring remaining health to zero or below. Only
        // non-lethal hits infect.
        if (!victim.m_6084_() || victim.m_21223_() - event.getAmount() <= 0) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage never infects.
        if (attacker == victim) return;
        // LivingDamageEvent carries the amount after armor and other reductions, so the dose
        // follows the damage actually taken.
        handle(level, victim, attacker, event.getAmount());
    }

    /**
     * Direct entry point for tests, bypassing the event checks.
     * Production logic must stay in {@link #handle}.
     */
    public static void onLivingDamageForTests(LivingEntity victim, LivingEntity attacker, float amount) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        handle(level, victim, attacker, amount);
    }

    private static void handle(ServerLevel level, LivingEntity victim, LivingEntity attacker,
                               float appliedDamage) {
        // A hit player only rolls for the start of infection, while a hit mob is infected
        // directly.
        if (victim instanceof Player player) {
            // Zero-damage hits give neither infection nor dose.
            if (appliedDamage > 0 && PlantSideRules.isInfector(attacker)) {
                SporeInfectionEffects.plantAttack(player);
                addWoundDose(player, appliedDamage);
            }
            return;
        }

        // Non-player victims get the mob infection.
        if (appliedDamage > 0 && PlantSideRules.isInfector(attacker)) {
            MobInfection.infect(victim, level.m_46467_());
            addWoundDose(victim, appliedDamage);
        }
    }

    /**
     * Adds the wound dose of a plant damage hit as spore exposure, using the
     * per-damage rate for players or mobs.
     */
    public static void addWoundDose(LivingEntity victim, float appliedDamage) {
        MobInfectionSpec inf = DesignData.sporeField().mobInfection();
        double perDamage = victim instanceof Player
                ? inf.woundDosePlayerPerDamage() : inf.woundDoseMobPerDamage();
        // Example: a per-damage rate of 0.5 and a 6-damage hit add 3.0 exposure.
        SporeExposureTracker.addExposure(
                victim, perDamage * appliedDamage, false);
    }
}
