/*
 * Vetoes mob effects before they are applied. Spore Infection is denied on a fixed set of immune
 * entity kinds and plant armor hosts, and poison is denied at plant armor stage 3 or above. Events
 * without an effect instance are left alone.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.MobEffectEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParasitizedSporeImmunity {

    /**
     * Refuses Spore Infection on parasitized mobs, the nexus, the titanica, pedicula and
     * plant armor hosts, and refuses poison on entities with plant armor stage 3 or higher.
     */
    @SubscribeEvent
    public static void onApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance effect = event.getEffectInstance();
        // Without an effect instance there is nothing to test, so the result stays at its default.
        if (effect == null) {
            return;
        }

        LivingEntity entity = event.getEntity();
        // Immunity is computed for every entity but only matters when the incoming effect is Spore
        // Infection.
        boolean immune = entity instanceof ParasitizedMob
                || entity instanceof OvergrownNexusEntity
                || entity instanceof DorgaArchelausTitanicaEntity
                || entity instanceof PediculaEntity
                || PlantArmor.isHost(entity);
        // Returning after the denial skips the poison check, which could not apply to a Spore
        // Infection effect anyway.
        if (immune && effect.is(ModMobEffects.SPORE_INFECTION)) {
            event.setResult(MobEffectEvent.Applicable.Result.DENY);
            return;
        }

        // High-stage plant armor also blocks poison.
        if (effect.is(MobEffects.POISON) && PlantArmor.stageOf(entity) >= 3) {
            // The poison rule ignores the immune flag. Example: any entity at stage 3 is denied
            // poison, while one at stage 2 keeps the default result.
            event.setResult(MobEffectEvent.Applicable.Result.DENY);
        }
    }

    /**
     * The class holds only a static handler, so it is never instantiated.
     */
    private ParasitizedSporeImmunity() {}
}
