/*
 * Cancels loot and experience drops for infected mobs that die without player involvement. Both
 * Forge handlers use the same infection test, but each checks a different event's own signal for a
 * player kill.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;

/** An infected mob that wasn't killed by a player drops no loot or experience. Players exempt. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeInfectionDropSuppressor {

    private static boolean infectedNonPlayer(LivingEntity entity) {
        // Players are excluded, so their drops are never cancelled here.
        return !(entity instanceof Player) && entity.hasEffect(ModMobEffects.SPORE_INFECTION.get());
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Loot is kept whenever the event's recently-hit flag is set.
        if (infectedNonPlayer(event.getEntity()) && !event.isRecentlyHit()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // A null attacking player means no player gets credit for the kill, so the experience is
        // cancelled.
        if (infectedNonPlayer(event.getEntity()) && event.getAttackingPlayer() == null) {
            event.setCanceled(true);
        }
    }

    private SporeInfectionDropSuppressor() {}
}
