package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * The three fruit items' effects, applied when eaten. Durations and amplifiers come from the design
 * effect table ({@link DesignData#effects()}).
 * <ul>
 *   <li><b>Glowberry</b> — {@link ModMobEffects#WELL_FED} + {@link ModMobEffects#SAVORY_SCENT}.
 *   <li><b>Seed</b> — Regeneration + Resistance + SAVORY_SCENT.
 *   <li><b>Large fruit</b> — Regeneration + Resistance + WELL_FED + SAVORY_SCENT, plus a cost: it can raise
 *       the eater's Spore Infection by one tier, and for players it schedules a delayed Hunger via
 *       {@link DelayedHungerTracker}.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FruitEffects {

    @SubscribeEvent
    public static void onFinishEating(LivingEntityUseItemEvent.Finish event) {
        LivingEntity eater = event.getEntity();
        // Effects are applied only on the logical server.
        if (eater.level().isClientSide()) {
            return;
        }
        EffectTable effects = DesignData.effects();
        // An item that matches none of the three fruits adds nothing.
        if (event.getItem().is(ModItems.OVERGROWN_GLOWBERRY.get())) {
            apply(eater, ModMobEffects.WELL_FED, effects.glowFruitWellFedTicks(), 0);
            apply(eater, ModMobEffects.SAVORY_SCENT, effects.glowFruitSavoryScentTicks(), 0);
        } else if (event.getItem().is(ModItems.UNDEVELOPED_SEED.get())) {
            apply(eater, MobEffects.REGENERATION, effects.seedRegenerationTicks(),
                    effects.seedRegenerationAmplifier());
            apply(eater, MobEffects.DAMAGE_RESISTANCE, effects.seedResistanceTicks(),
                    effects.seedResistanceAmplifier());
            apply(eater, ModMobEffects.SAVORY_SCENT, effects.seedSavoryScentTicks(), 0);
        } else if (event.getItem().is(ModItems.LARGE_UNDEVELOPED_FRUIT_ITEM.get())) {
            eatLargeFruit(eater, effects);
        }
    }

    /** Large fruit: positive benefits + the infection/delayed Hunger cost (all data-tunable). */
    private static void eatLargeFruit(LivingEntity eater, EffectTable effects) {
        apply(eater, MobEffects.REGENERATION, effects.largeFruitRegenerationTicks(),
                effects.largeFruitRegenerationAmplifier());
        apply(eater, MobEffects.DAMAGE_RESISTANCE, effects.largeFruitResistanceTicks(),
                effects.largeFruitResistanceAmplifier());
        apply(eater, ModMobEffects.WELL_FED, effects.largeFruitWellFedTicks(), 0);
        apply(eater, ModMobEffects.SAVORY_SCENT, effects.largeFruitSavoryScentTicks(), 0);

        // COST, tier 1 (data-gated): escalate the Spore Infection by one tier.
        if (effects.largeFruitEscalatesInfection() && eater.level() instanceof ServerLevel serverLevel) {
            MobEffectInstance current = eater.getEffect(ModMobEffects.SPORE_INFECTION);
            int newAmp = current == null ? 0 : current.getAmplifier() + 1;  // I(0)→II(1)→III(2)
            // At tier III the expiry outcome runs with amplifier 2 instead of raising the tier.
            if (newAmp > 2) {
                // Already at the top tier — apply the expiry outcome instead.
                SporeInfectionExpiryHandler.applyExpiryOutcome(serverLevel, eater, 2);
            } else {
                SporeInfectionEffects.infect(eater, newAmp);
            }
        }

        // COST, tier 2: delayed Hunger, landing `largeFruitHungerDelayTicks` from now (DelayedHungerTracker).
        if (eater instanceof Player player && player.isAlive()) {
            // Eating again restarts any pending delay rather than stacking it. A delay ≤ 0
            // schedules nothing.
            DelayedHungerTracker.schedule(player, effects.largeFruitHungerDelayTicks());
        }
    }

    /**
     * A duration ≤ 0 skips that one effect, so the table can switch off any single effect by
     * setting its ticks to 0. The flags mean the effect is not ambient, shows particles and shows
     * an icon.
     */
    private static void apply(LivingEntity eater, Holder<MobEffect> effect, int durationTicks, int amplifier) {
        if (durationTicks > 0) {
            eater.addEffect(new MobEffectInstance(effect, durationTicks, amplifier, false, true, true));
        }
    }

    private FruitEffects() {
    }
}
