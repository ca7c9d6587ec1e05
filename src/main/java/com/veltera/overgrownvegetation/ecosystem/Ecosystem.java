package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.MobGroup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts critter deaths in the overworld towards the ecosystem ledger.
 * Which entity maps to which kind comes from MobGroup, with stub entity tags
 * as a fallback. Kills by non-spectator players and configured damage types
 * are counted.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Ecosystem {

	/** Fallback tags, used only when MobGroup has no critter group for the mob. */
	public static final String STUB_TAG_PREY = "ov_eco_prey";
	public static final String STUB_TAG_HUNTER = "ov_eco_hunter";
	/** critterKind sentinel: not a critter. */
	public static final int NONE = -1;
	public static final int PREY = 0;
	public static final int HUNTER = 1;

	private Ecosystem() {
	}

	public static int critterKind(Entity mob) {
		MobGroup group = MobGroup.of(mob);
		if (group == MobGroup.CRITTER_PREY) {
			return PREY;
		}
		if (group == MobGroup.CRITTER_HUNTER) {
			return HUNTER;
		}

		// Fallback: no critter group for this mob, so check the stub tags.
		if (mob.m_19880_().contains(STUB_TAG_PREY)) { return PREY; }
		if (mob.m_19880_().contains(STUB_TAG_HUNTER)) { return HUNTER; }
		return NONE;
	}

	/** Kills by non-spectator players and configured damage types count towards the ecosystem. */
	public static boolean counted(DamageSource source) {
		if (source.m_7639_() instanceof Player player) {
			return !player.m_5833_();
		}
		String damageType = source.m_269150_().m_203543_()
				.map(key -> key.m_135782_().toString()).orElse("");
		return DesignData.ecosystem().countedDamageTypes.contains(damageType);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity mob = event.getEntity();
		if (!(mob.m_9236_() instanceof ServerLevel level)
				|| level.m_46472_() != Level.f_46428_) {
			return;
		}
		if (!DesignData.ecosystem().enabled) {
			return;
		}

		int kind = critterKind(mob);
		if (kind == NONE || !counted(event.getSource())) {
			return;
		}
		EcoLedger.get(level).kill(kind, mob.m_146903_() >> 4,
				mob.m_146907_() >> 4, EcoLedger.now(level));
	}

	/** Current ecosystem health (1.0 while disabled). */
	public static double health(ServerLevel level) {
		if (!DesignData.ecosystem().enabled) {
			return 1.0;
		}
		return EcoLedger.get(level).health(EcoLedger.now(level));
	}

	/** Income multiplier for this level (1.0 while disabled). */
	public static double incomeFactor(ServerLevel level) {
		if (!DesignData.ecosystem().enabled) {
			return 1.0;
		}
		return EcoLedger.incomeFactor(health(level),
				DesignData.ecosystem().incomeFloor);
	}
}
