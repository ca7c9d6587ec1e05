/*
 * Runs when a non-aquatic mob of any group joins a server level with the feature enabled. It marks
 * water as impassable for the mob's pathfinding and sets the water-border cost from config.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.AquaticOvergrownMob;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * 陆栖组生物避水：实体入服时，属于任一组且非水生的生物把 {@link BlockPathTypes#WATER}
 * 寻路惩罚设为 -1（不走水域），{@link BlockPathTypes#WATER_BORDER} 设为配置的惩罚值。
 * 水域惩罚本就为 0 的生物保持不变。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LandMobWaterAvoidance {
    private LandMobWaterAvoidance() {
    }

    @SubscribeEvent
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)
                || !OvergrownVegetationConfig.COMMON.landMobWaterAvoidance.get()
                || MobGroup.of(mob) == null
                || mob instanceof AquaticOvergrownMob) {
            return;
        }
        // A water malus of exactly 0 leaves both maluses as they are, so such mobs keep their
        // existing water pathing.
        if (mob.getPathfindingMalus(BlockPathTypes.WATER) == 0.0F) {
            return;
        }
        mob.setPathfindingMalus(BlockPathTypes.WATER, -1.0F); // 硬拒水域，路径级拒水
        // The configured double is narrowed to float, the type the pathfinding malus takes.
        mob.setPathfindingMalus(BlockPathTypes.WATER_BORDER,
                (float) OvergrownVegetationConfig.COMMON.landMobWaterBorderMalus.get().doubleValue());
    }
}
