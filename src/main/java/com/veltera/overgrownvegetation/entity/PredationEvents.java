package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.phase.MobGroup;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * Event handlers for the mob-vs-mob ecosystem: kill credit on death and
 * suppressed drops for predation kills.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PredationEvents {

    /**
     * Prey-kill bonus: a {@link PredatorMob} killed one of its prey, or a GROUP_4
     * mob killed a GROUP_1–3 mob, so credit the hunter.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A cancelled death is not a kill. Skipping the client side means the count changes only
        // on the server.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof Mob attacker)) return;
        // Credit needs a Mob that implements PredatorMob. A GROUP_4 killer without the interface
        // gets no bonus, although its victim's drops are still suppressed.
        if (!(attacker instanceof PredatorMob predator)) return;
        LivingEntity victim = event.getEntity();
        // Either rule is enough. isInvaderPrey also requires the attacker to be GROUP_4.
        if (Predation.isPrey(attacker.getType(), victim.getType())
                || Predation.isInvaderPrey(attacker, victim)) {
            predator.registerPreyKill();
        }
    }

    /** Predators eat their kills: suppress the victim's drops entirely. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (isPredationKill(event.getSource(), event.getEntity())) {
            // Cancelling this event removes every drop, not only some of them.
            event.setCanceled(true);
        }
    }

    /**
     * True when the killer is a {@link PredatorMob} or a GROUP_4 mob and the
     * victim belongs to GROUP_1–3.
     */
    private static boolean isPredationKill(DamageSource source, LivingEntity victim) {
        if (!(source.getEntity() instanceof LivingEntity killer)) return false;
        // Unlike kill credit, a PredatorMob here does not need the victim to be its listed prey.
        // Any GROUP_1–3 victim loses its drops.
        if (!(killer instanceof PredatorMob) && MobGroup.of(killer.getType()) != MobGroup.GROUP_4) return false;
        MobGroup group = MobGroup.of(victim.getType());
        return group == MobGroup.GROUP_1 || group == MobGroup.GROUP_2 || group == MobGroup.GROUP_3;
    }

    private PredationEvents() {
    }
}
