/*
 * Listens for living deaths on the Forge bus and plants a Blight Fern at the block where a
 * qualifying mob died, spawned with the MOB_SUMMONED reason. Each check returns early, so a death
 * yields at most one spawn attempt.
 */
package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Spawns a Blight Fern where a non-player mob dies to damage tagged as a
 * siege boss attack. Blight Ferns themselves are exempt.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeKillHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Skipping cancelled deaths means a mob that another handler kept alive leaves no fern.
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        // Excluding ferns keeps a fern killed by siege damage from spawning a new one in its
        // place.
        if (entity instanceof Player || entity instanceof BlightFernEntity) return;
        if (!event.getSource().is(ModTags.SIEGE_BOSS_ATTACK)) return;
        // The spawn needs a ServerLevel, and this pattern also binds it for that call.
        if (!(entity.level() instanceof ServerLevel level)) return;
        BlightFernPlacement.spawn(level, entity.blockPosition(), MobSpawnType.MOB_SUMMONED);
    }

    private SiegeKillHandler() {
    }
}
