package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.SporophyllAura;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

/**
 * Removes sporophyll aura buffs and debuffs from entities standing inside a spore purifier,
 * when enabled in the config. Only effects applied by the aura are removed.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporophyllAuraPurge {

    /**
     * Checks run cheapest first: the config is read only for entities that carry an aura effect.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (!(living.level() instanceof ServerLevel level)) {
            return;
        }
        if (!SporophyllAura.hasAuraEffect(living)) {
            // Nothing aura-granted to remove — skip the purifier scan entirely.
            return;
        }
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        if (!common.sporophyllPurifierClearsAura.get()) {
            return;
        }
        int interval = Math.max(1, common.sporophyllPurifierCheckIntervalTicks.get());
        // Same id-staggered cadence as SporeInfectionTracker; floorMod keeps the remainder
        // non-negative.
        if (interval > 1 && Math.floorMod(living.f_19797_ + living.getId(), interval) != 0) {
            return;
        }
        if (!SporeDeviceData.insidePurifier(level, living.blockPosition())) {
            return;
        }
        // Both kinds are removed together; nothing else the entity carries is touched.
        SporophyllAura.purgeBuffs(living);
        SporophyllAura.purgeDebuffs(living);
    }

    private SporophyllAuraPurge() {
    }
}
