/*
 * Awards phase points on each server-side death that is not cancelled. One amount applies if the
 * dead entity belongs to a group, and another if a grouped entity killed a non-player; both are
 * added when both hold. The sum goes to addPoints with the overworld level, whatever dimension the
 * death happened in.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * {@link MobGroup} 死亡事件到阶段积分的挂接。
 *
 * <ul>
 *   <li>属于任一组的生物死亡 → {@code pointsPerGroupMobDeath}。</li>
 *   <li>非玩家被任一组的生物击杀 → {@code pointsPerGroupMobKill}。</li>
 * </ul>
 * 两条规则独立：同一事件可同时触发，此时双计。积分计入 overworld，
 * 无视触发事件所在维度。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobGroupPoints {
    private MobGroupPoints() {
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        final PhaseTable table = DesignData.phases();
        // A grouped mob killed by another grouped mob earns pointsPerGroupMobDeath plus
        // pointsPerGroupMobKill.
        long delta = 0L;

        if (MobGroup.of(entity) != null) {
            delta += table.pointsPerGroupMobDeath();
        }
        // 玩家死亡不计击杀分；击杀者须属于某组，且不是死者自己。
        if (!(entity instanceof Player) && event.getSource().getEntity() instanceof LivingEntity killer
                && killer != entity && MobGroup.of(killer) != null) {
            delta += table.pointsPerGroupMobKill();
        }

        // A total of zero or less from the table writes nothing.
        if (delta > 0L) {
            PhaseData.get(level).addPoints(level.getServer().overworld(), delta);
        }
    }
}
