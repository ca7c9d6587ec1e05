package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reduces the damage dealt by a player carrying
 * {@link ModMobEffects#SPORE_INFECTION} by the attack damage reduction of the
 * current stage.
 *
 * <p>Hooks {@link LivingHurtEvent} and scales the amount, so the player still
 * hits but deals less damage.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeInfectionCombatModifier {

    private SporeInfectionCombatModifier() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        MobEffectInstance effect = player.m_21124_(ModMobEffects.SPORE_INFECTION.get());
        if (effect == null) return;
        // The amplifier is stage minus 1, and playerStage adds the 1 back.
        int level = effect.m_19564_();
        double reduction = SporeInfectionMobEffect.playerStage(level).attackDamageReduction();
        if (reduction <= 0) return;
        // A reduction above 1 is clamped so damage never goes negative. Example: a reduction of
        // 0.25 turns 8 damage into 6.
        double mult = Math.max(0.0, 1.0 - reduction);
        event.setAmount(event.getAmount() * (float) mult);
    }
}
