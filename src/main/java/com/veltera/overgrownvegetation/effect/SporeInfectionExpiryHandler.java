package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.MobEffectEvent;

/**
 * When spore infection runs out, a mob dies. A player dies only if the level's
 * table says so, and then leaves a blight fern behind.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeInfectionExpiryHandler {

    @SubscribeEvent
    public static void onExpired(MobEffectEvent.Expired event) {
        MobEffectInstance instance = event.getEffectInstance();
        // Other effects are ignored, and so is an event without an instance.
        if (instance == null || !instance.is(ModMobEffects.SPORE_INFECTION)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        applyExpiryOutcome(level, entity, instance.getAmplifier());
    }

    /** The per-level expiry outcome, split from the event plumbing so it can be
     *  called directly. Blight ferns, parasitized mobs and dead entities are skipped. */
    public static void applyExpiryOutcome(ServerLevel level, LivingEntity entity, int amplifier) {
        // The isAlive check stops an entity that has already died from being killed again.
        if (entity instanceof BlightFernEntity || entity instanceof ParasitizedMob
                || !entity.isAlive()) {
            return;
        }
        if (entity instanceof Player player) {
            if (!DesignData.effects().level(amplifier).killPlayerOnExpiry()) {
                return;
            }
            // The position is taken before the damage, so the fern goes where the player stood.
            BlockPos deathPos = player.blockPosition();
            // Even this amount may not kill, for example with a totem or invulnerability. The
            // check below handles that case.
            player.hurt(ModDamageTypes.sporeInfection(level), Float.MAX_VALUE);
            // The fern is placed only in a loaded chunk, so a chunk is never force-loaded for it.
            if (player.isDeadOrDying() && level.isLoaded(deathPos)) {
                BlightFernPlacement.spawnFromDeath(level, deathPos);
            }
            return;
        }
        // Non-player mobs always die on expiry, with no table check.
        entity.kill();
    }

    private SporeInfectionExpiryHandler() {}
}
