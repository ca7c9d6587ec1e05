package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * G1: gives every non-plant-side pathfinder mob that has an attack damage
 * attribute a target goal that hunts plant-side entities.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class G1HostilityInjector {

    /** Priority value used for {@code NearestAttackableTargetGoal}. */
    static final int PRIORITY = 3;

    private G1HostilityInjector() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Parasitized and plant-side mobs are the hunted side, so only other mobs are given the
        // hunt goal.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob)) return;
        if (mob instanceof ParasitizedMob || PlantSideRules.isPlantSide(mob)) return;
        // Only inject on mobs that can deal damage (no point targeting if they
        // can't bite). Use the attribute as the cheapest gate.
        if (!mob.m_21204_().m_22171_(Attributes.f_22281_))
            return;
        // The join event can fire again for the same mob, so the marker check keeps a second hunt
        // goal from being added.
        if (hasInjected(mob)) return;
        // The priority is fixed here, but hasInjected checks the goal class and not its priority.
        mob.f_21346_.m_25352_(PRIORITY, new HuntG1(mob));
    }

    private static boolean isOvergrown(LivingEntity entity) {
        return PlantSideRules.isPlantSide(entity);
    }

    /** True if this mob's targetSelector already holds a G1 hunt goal. */
    public static boolean hasInjected(Mob mob) {
        return mob.f_21346_.m_148105_().stream()
                .anyMatch(w -> w.m_26015_() instanceof HuntG1);
    }

    /**
     * Marker subclass so {@link #hasInjected} can detect previous injection
     * regardless of goal priority.
     */
    static final class HuntG1 extends NearestAttackableTargetGoal<LivingEntity> {
        HuntG1(Mob mob) {
            // Re-checks targets at interval 10, needs sight but not a reachable path, and accepts
            // only plant-side entities.
            super(mob, LivingEntity.class, 10, true, false, G1HostilityInjector::isOvergrown);
        }
    }
}
