package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Group-1 phase scaling: in buffed phases, every group-1 mob gets a max-health and
 * attack-damage bonus.
 *
 * <p>The buff is <b>derived from the current phase</b> rather than a flag: mobs
 * present when the phase changes are refreshed by {@link #onPhaseChanged}, and mobs
 * joining later get it on {@code EntityJoinLevelEvent}.
 *
 * <p>The multipliers come from {@link PhaseTable} ({@code group1HealthMultiplier} /
 * {@code group1AttackMultiplier}), read from {@link DesignData} on every apply. The
 * buff is a transient {@link AttributeModifier} with a fixed id, so re-applying
 * replaces rather than stacks.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Group1PhaseBehavior {

    /** Shared IDs so buffing and clearing target the same modifier slot. */
    private static final ResourceLocation HEALTH_MODIFIER_ID =
            OvergrownVegetation.id("phase2_group1_health");
    private static final ResourceLocation ATTACK_MODIFIER_ID =
            OvergrownVegetation.id("phase2_group1_attack");

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Attribute modifiers and the phase state live on the server, so client-side copies are
        // skipped.
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof LivingEntity living
                && MobGroup.of(living) == MobGroup.GROUP_1) {
            // No heal on join. Transient modifiers are not saved, so every reload looks like a
            // brand-new buff, and healing here would top up damaged mobs each time their chunk
            // loads.
            refresh(living, false);
        }
    }

    /**
     * Re-applies (or strips) the buff on every loaded group-1 mob to match the current
     * phase. A mob only heals when a brand-new health buff is first applied, so
     * re-syncs with an existing buff don't top up damaged mobs.
     */
    public static void onPhaseChanged(MinecraftServer server) {
        if (server == null) return;
        // Only loaded entities are visited. Mobs in unloaded chunks pick up the current phase's
        // buff when they join again.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living
                        && MobGroup.of(living) == MobGroup.GROUP_1) {
                    refresh(living, true);
                }
            }
        }
    }

    /**
     * Sets the buff modifiers to the phase-appropriate amounts (replacing any previous
     * version), or removes them when the phase is not buffed. Reads the multipliers
     * fresh from {@link DesignData}. Addresses modifiers directly by fixed id, so it
     * clears the buff safely even when {@code PhaseTable.group1Buffed} is false.
     */
    private static void refresh(LivingEntity mob, boolean healOnNewBuff) {
        if (!(mob.level() instanceof ServerLevel serverLevel)) return;
        int phase = PhaseData.get(serverLevel).getPhase();
        PhaseTable phases = DesignData.phases();
        boolean buffed = phases.group1Buffed(phase);
        // A multiplier of 1.5 gives an amount of 0.5, which ADD_MULTIPLIED_TOTAL turns into ×1.5.
        // A multiplier of 1.0 or less gives an amount of 0 or less, which removes the buff just
        // like an unbuffed phase.
        double healthAmount = buffed ? phases.group1HealthMultiplier(phase) - 1.0 : 0.0;
        double attackAmount = buffed ? phases.group1AttackMultiplier(phase) - 1.0 : 0.0;

        applyModifier(mob, Attributes.MAX_HEALTH, HEALTH_MODIFIER_ID, healthAmount, healOnNewBuff);
        // Attack damage has no current value to top up, so healing never applies here.
        applyModifier(mob, Attributes.ATTACK_DAMAGE, ATTACK_MODIFIER_ID, attackAmount, false);
    }

    /**
     * Sets one ADD_MULTIPLIED_TOTAL bonus at the given amount (e.g. 0.2 = +20%) under a
     * fixed id — removing it when {@code amount} is 0 or less.
     */
    private static void applyModifier(
            LivingEntity mob, net.minecraft.core.Holder<Attribute> attribute, ResourceLocation id,
            double amount, boolean healToFull) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.getModifier(id);
        // Amounts at or below zero only strip the modifier, so this path never shrinks an
        // attribute.
        if (amount <= 0.0) {
            if (existing != null) instance.removeModifier(id);
            return;
        }
        // Leave an unchanged modifier alone; otherwise replace the old one.
        if (existing != null) {
            // An exact match means nothing changed. Returning here also skips the heal, so
            // repeated phase syncs leave health alone.
            if (existing.amount() == amount) return;
            instance.removeModifier(id);
        }
        instance.addOrUpdateTransientModifier(new AttributeModifier(
                id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // The heal keys on there being no previous modifier, so changing an existing buff's amount
        // never heals.
        if (healToFull && existing == null) {
            mob.setHealth(mob.getMaxHealth()); // brand-new buff: top up so the bonus reads
        }
    }

    private Group1PhaseBehavior() {
    }
}
