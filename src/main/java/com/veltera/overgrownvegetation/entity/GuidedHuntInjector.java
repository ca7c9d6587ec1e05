package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.raid.SmallRaidHuntGoal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Gibt jedem Mob einer {@link MobGroup} die Phyllosens-Jagd und die Raid-Jagd,
 * und bis Gruppe 4 (ausser Velophyll) das Ausweichen vor Abschreckmitteln.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class GuidedHuntInjector {

    /** Prioritaet der beiden Jagd-Goals. */
    private static final int PRIORITY = 3;

    private GuidedHuntInjector() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Goals are added only on the server, where the AI runs.
        if (event.getLevel().isClientSide()) {
            return;
        }
        // The hunt goals need path navigation, which only PathfinderMob provides.
        if (!(event.getEntity() instanceof PathfinderMob mob)) {
            return;
        }
        MobGroup group = MobGroup.of(mob);
        if (group == null) {
            return; // nur Mobs einer Gruppe
        }
        mob.goalSelector.addGoal(PRIORITY, new GuidedHuntGoal(mob, 1.0));
        mob.goalSelector.addGoal(PRIORITY, new SmallRaidHuntGoal(mob, 1.0));

        if (group.number() <= 4 && !(mob instanceof VelophyllEntity)) {
            // Priority 1 ranks above the hunt goals at 3, so the selector prefers avoidance when
            // they share control flags.
            mob.goalSelector.addGoal(1, new RepellentAvoidGoal(mob, 1.1));
        }
    }
}
