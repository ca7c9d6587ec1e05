/*
 * Awards phase points on the server whenever a player earns an advancement: the advancement id is
 * recorded in the level's phase data, then a configured number of points is added.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdvancementPoints {

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        var level = event.getEntity().m_9236_();
        // Client-side levels are skipped, since phase data is only kept for server levels.
        if (!(level instanceof ServerLevel serverLevel)) return;

        Advancement advancement = event.getAdvancement();
        DisplayInfo display = advancement.m_138320_();
        // Only visible advancements with a display earn points
        if (display == null || display.m_14997_()) return;

        PhaseData data = PhaseData.get(serverLevel);
        data.recordStartAdvancement(serverLevel, advancement.m_138327_().toString());
        // The amount is read from the design data at each award rather than kept here.
        data.addPoints(serverLevel, DesignData.phases().pointsPerAdvancement());
    }

    private AdvancementPoints() {}
}
