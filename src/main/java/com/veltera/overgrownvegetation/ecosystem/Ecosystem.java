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

	// ===== Vegetation regions (EcosystemData: biomass, region health and defense tiers) =====

	/** The vegetation ledger lives in the overworld only. */
	public static boolean isLedgerLevel(ServerLevel level) {
		return level.dimension() == Level.OVERWORLD;
	}

	/** Key of the vegetation region holding {@code pos} ({@link EcosystemMath#regionKey}). */
	public static long regionKeyAt(net.minecraft.core.BlockPos pos) {
		return EcosystemMath.regionKey(pos.getX() >> 4, pos.getZ() >> 4, DesignData.ecosystem().regionChunks());
	}

	/** How many of the region's chunks are in the overgrowth ledger. */
	public static int coveredChunks(com.veltera.overgrownvegetation.phase.PhaseData phase, long key) {
		int size = DesignData.ecosystem().regionChunks();
		int x0 = net.minecraft.world.level.ChunkPos.getX(key) * size;
		int z0 = net.minecraft.world.level.ChunkPos.getZ(key) * size;
		int covered = 0;
		for (int dx = 0; dx < size; dx++) {
			for (int dz = 0; dz < size; dz++) {
				if (phase.isOvergrownKey(net.minecraft.world.level.ChunkPos.asLong(x0 + dx, z0 + dz))) {
					covered++;
				}
			}
		}
		return covered;
	}

	/** Share (0..1) of the region's chunks that are overgrown. */
	public static double coverage(ServerLevel level, long key) {
		int size = DesignData.ecosystem().regionChunks();
		return coveredChunks(com.veltera.overgrownvegetation.phase.PhaseData.get(level), key) / (double) (size * size);
	}

	/** A region's current health (recovering over time; 1.0 when untouched). */
	public static double health(ServerLevel level, long key) {
		return EcosystemData.get(level.getServer()).health(key, level.getGameTime(), DesignData.ecosystem().recoveryPerTick());
	}

	/** A region's defense tier, with the table's hysteresis. */
	public static int tier(ServerLevel level, long key) {
		EcoTable table = DesignData.ecosystem();
		return EcosystemData.get(level.getServer()).tier(key, level.getGameTime(), table.recoveryPerTick(),
				table.thresholds(), table.hysteresis());
	}

	/**
	 * Passive biomass income per minute over every region with overgrown chunks: the per-region rate
	 * times the region's health and its overgrown share ({@link EcosystemMath#incomePerMinute}).
	 */
	public static double incomePerMinute(ServerLevel level) {
		EcoTable table = DesignData.ecosystem();
		int size = table.regionChunks();
		it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap counts = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
		com.veltera.overgrownvegetation.phase.PhaseData.get(level).forEachOvergrownChunk(key -> counts.addTo(
				EcosystemMath.regionKey(net.minecraft.world.level.ChunkPos.getX(key), net.minecraft.world.level.ChunkPos.getZ(key), size), 1));
		double total = 0.0;
		for (it.unimi.dsi.fastutil.longs.Long2IntMap.Entry e : counts.long2IntEntrySet()) {
			total += EcosystemMath.incomePerMinute(table.biomassPerRegionPerMinute(), health(level, e.getLongKey()),
					e.getIntValue() / (double) (size * size));
		}
		return total;
	}

	/**
	 * Credits the passive income for the game ticks since the last income, once
	 * {@code incomeIntervalTicks} have passed; the first call only sets the starting tick.
	 */
	static void creditIncome(ServerLevel level) {
		EcosystemData data = EcosystemData.get(level.getServer());
		long now = level.getGameTime();
		long last = data.lastIncomeTick();
		if (last >= 0L && now - last < DesignData.ecosystem().incomeIntervalTicks()) {
			return;
		}
		double perMinute = incomePerMinute(level);
		// 1200 ticks make one minute at 20 ticks per second.
		if (last >= 0L) {
			data.addBiomass(perMinute * (now - last) / 1200.0);
		}
		data.setLastIncomeTick(now);
		data.setLastIncomePerMinute(perMinute);
	}

	/**
	 * A spawn target scaled by the health of the region at {@code pos}: a thinned-out forest fields
	 * fewer of each species ({@link EcosystemMath#scaledTarget}). Outside the ledger level unchanged.
	 */
	public static int scaleSpawnTarget(ServerLevel level, net.minecraft.core.BlockPos pos,
			net.minecraft.world.entity.EntityType<?> type, int count, net.minecraft.util.RandomSource random) {
		if (count <= 0 || !isLedgerLevel(level)) {
			return count;
		}
		return EcosystemMath.scaledTarget(count, health(level, regionKeyAt(pos)), random.nextDouble());
	}
}
