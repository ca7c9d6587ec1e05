package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels frog and tadpole spawns inside fully overgrown biomes, except for spawns made
 * deliberately (spawn eggs, commands, buckets, dispensers and triggered spawns). */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownFrogs {
	private OvergrownFrogs() {
	}

	private static boolean isFrogKind(Entity entity) {
		return entity instanceof Frog || entity instanceof Tadpole;
	}

	/** Whether the position lies in a fully overgrown biome. */
	static boolean inOvergrown(ServerLevel level, double x, double y, double z) {
		return ModBiomes.isFullyOvergrown(level.m_204166_(BlockPos.m_274561_(x, y, z)));
	}

	@SubscribeEvent
	public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
		// Non-frog mobs return here, before any biome lookup.
		if (!isFrogKind(event.getEntity())) return;
		ServerLevel level = event.getLevel().m_6018_();
		// Deliberate spawns are left alone; every other spawn type is cancelled in overgrown biomes.
		switch (event.getSpawnType()) {
			// Deliberate spawn types take no action, so these spawns go ahead even in overgrown
			// biomes.
			case SPAWN_EGG, COMMAND, BUCKET, DISPENSER, TRIGGERED -> {
			}
			default -> {
				// Only the biome at the event's spawn coordinates decides.
				if (inOvergrown(level, event.getX(), event.getY(), event.getZ())) {
					event.setSpawnCancelled(true);
				}
			}
		}
	}
}
