/*
 * On server-side level join, gives each Iron Golem and Snow Golem a target goal that picks the
 * nearest Mob for which MobGroup.of returns non-null.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.phase.MobGroup;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Injects "attack mobs that belong to a {@link MobGroup}" into vanilla golems: Iron Golems at target
 * priority 3, Snow Golems at target priority 1.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GolemHostilityInjector {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client copies are skipped, so the goal goes only on the server entity.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof IronGolem golem) {
            golem.targetSelector.addGoal(3, overgrownTargetGoal(golem, 5, false));
        } else if (event.getEntity() instanceof SnowGolem golem) {
            // Priority 1 with mustSee true: snow golems need line of sight, while iron golems, at
            // priority 3, do not.
            golem.targetSelector.addGoal(1, overgrownTargetGoal(golem, 10, true));
        }
    }

    private static NearestAttackableTargetGoal<Mob> overgrownTargetGoal(Mob golem, int interval,
            boolean mustSee) {
        // The false argument drops the reachability requirement, and the predicate keeps only
        // group members.
        return new NearestAttackableTargetGoal<>(golem, Mob.class, interval, mustSee, false,
                target -> MobGroup.of(target) != null);
    }

    private GolemHostilityInjector() {
    }
}
