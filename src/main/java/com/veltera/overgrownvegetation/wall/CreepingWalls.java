/*
 * Keeps every creeping wall in memory, bucketed by dimension key, and drives them from the server
 * level tick. Each tick advances the walls, swallows entities touching the filled cells of walls
 * still running, and sends nearby players newly settled cells, front snapshots and stop notices.
 * It then shares one trail budget across the walls in list order, and removes finished walls with
 * a packet to the whole dimension. Player hits make a wall flinch, and spawn checks inside a
 * running wall's filled cells are denied. Byte and timing counters are static fields updated as
 * packets go out and phases run.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.network.CreepingWallPayload;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 朽蚀之墙的注册表、tick 推进与向玩家的分送。
 * <p>
 * 墙按维度键登记；状态不持久化，关服时清空。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreepingWalls {

	/** 全局注册表（跨维度），按维度键分桶。 */
	private static final Map<ResourceKey<Level>, List<CreepingWall>> WALLS = new HashMap<>();

	/**
	 * Ids come from start, beginning at 1 and rising by one per wall across all dimensions;
	 * clearing on server stop does not reset it.
	 */
	private static int nextId = 1;

	private CreepingWalls() {
	}

	/** 在 {@code pos} 发起一堵墙。 */
	public static CreepingWall start(ServerLevel level, BlockPos pos) {
		CreepingWall wall = new CreepingWall(nextId++, level, pos, level.m_46467_());
		// The bucket is created with the first wall of a dimension; emptied buckets stay in the
		// map until the server stops.
		WALLS.computeIfAbsent(level.m_46472_(), k -> new ArrayList<>()).add(wall);
		return wall;
	}

	/**
	 * 在 {@code pos} 发起一堵墙，但先进入征兆期；向 160 格内的玩家发送征兆包，
	 * 携带征兆、基础持续与最大延长时长之和。
	 */
	public static CreepingWall startWithOmen(ServerLevel level, BlockPos pos) {
		CreepingWall wall = start(level, pos);
		wall.beginOmen(level.m_46467_());
		// The client gets the sum as one value, e.g. 100 + 600 + 200 = 900 ticks.
		int duration = WallTuning.omenTicks + WallTuning.baseDurationTicks + WallTuning.maxExtensionTicks;
		for (ServerPlayer p : level.m_6907_()) {
			// Squared distances are compared, so 160 blocks becomes 25600; a player 150 blocks
			// away (22500) gets the omen packet (op 4).
			if (p.m_20183_().m_123331_(pos) <= 160.0D * 160.0D) {
				// Speed is divided by 20 ticks, so a speed of 4 is sent as 0.2 per tick.
				sendTo(p, new CreepingWallPayload(wall.id, (byte) 4,
						pos, new int[] { duration }, (float) (WallTuning.speed() / 20.0)));
			}
		}
		return wall;
	}

	/**
	 * 玩家击中墙体某格时调用：旁观者或视线距离超过 6 格时忽略。若某堵未停止的墙在该格已填充，
	 * 令其退缩（手持特定物品或带特定附魔时用 {@code flinchFireTicks}），退缩生效时放出微粒与音效。
	 */
	public static void onHit(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.m_284548_();
		// The squared distance from the player to the block centre is compared against 36, which
		// is 6 squared.
		if (player.m_5833_() || player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 36.0D) return;
		for (CreepingWall wall : walls(level)) {
			if (wall.isStopped() || !wall.isFilled(pos)) continue;
			ItemStack stack = player.m_21205_();
			boolean effectiveTool = stack.m_150930_(Items.f_42409_)
					|| stack.m_150930_(Items.f_42613_)
					|| stack.m_150930_(Items.f_42000_)
					|| stack.m_150930_(Items.f_42053_)
					|| EnchantmentHelper.m_44843_(Enchantments.f_44981_, stack) > 0;
			// Particles and sound are only emitted when flinch reports that it took effect; the
			// duration passed depends on the held stack.
			if (wall.flinch(level.m_46467_(), effectiveTool ? WallTuning.flinchFireTicks : WallTuning.flinchTicks)) {
				level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
								Blocks.f_152544_.m_49966_()),
						pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
						24, 0.4, 0.4, 0.4, 0.1);
				// The second particle burst marks a hit with one of the effective items or the
				// enchantment.
				if (effectiveTool) {
					level.m_8767_(ParticleTypes.f_123744_,
							pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
							12, 0.3, 0.3, 0.3, 0.02);
				}
				level.m_5594_(null, pos, SoundEvents.f_144206_, SoundSource.HOSTILE, 1.0F, 0.6F);
			}
			// Only the first running wall that has this cell filled reacts, whether or not its
			// flinch took effect.
			return;
		}
	}

	/** 当前维度上所有墙（含已停止、尚未结束的）。 */
	public static List<CreepingWall> walls(ServerLevel level) {
		// For a known dimension this is the live registry list, not a copy; for an unknown one it
		// is an immutable empty list.
		return WALLS.getOrDefault(level.m_46472_(), List.of());
	}

	/** 停掉当前维度的所有墙；返回停掉数量。 */
	public static int stopAll(ServerLevel level) {
		int n = 0;
		for (CreepingWall wall : walls(level)) {
			// Walls that are already stopped are not counted again; stopped walls stay registered
			// until they finish.
			if (!wall.isStopped()) {
				wall.stop(level.m_46467_());
				n++;
			}
		}
		return n;
	}

	/** 从注册表中移除一堵墙。 */
	public static void discard(CreepingWall wall) {
		// The lookup uses the wall's own level, and nothing happens if that dimension has no
		// bucket.
		List<CreepingWall> list = WALLS.get(wall.level.m_46472_());
		if (list != null) list.remove(wall);
	}

	/** 刷怪位置落在未停止墙体的填充格内则否决。 */
	@SubscribeEvent
	public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		List<CreepingWall> walls = WALLS.get(level.m_46472_());
		if (walls == null || walls.isEmpty()) return;
		// The spawn coordinates are floored to a block and packed into a long, so they match the
		// keys of the filled set.
		long pos = BlockPos.m_121882_(Mth.m_14107_(event.getX()), Mth.m_14107_(event.getY()),
				Mth.m_14107_(event.getZ()));
		for (CreepingWall wall : walls) {
			if (!wall.isStopped() && wall.filled.contains(pos)) {
				event.setResult(Event.Result.DENY);
				return;
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// 墙不持久化：关服时清空。
		WALLS.clear();
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Client levels are ignored, so walls only advance on the server.
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		long now = level.m_46467_();
		// Pruning runs every 1200 ticks even in dimensions without walls, because it comes before
		// the empty check.
		if (now % 1200L == 0L) WallSporeTrail.prune(level);
		List<CreepingWall> walls = WALLS.get(level.m_46472_());
		if (walls == null || walls.isEmpty()) return;

		// 推进各墙；仍在推进的墙吞食其中的生物，随后向附近玩家分送。
		for (CreepingWall wall : new ArrayList<>(walls)) {
			// The state is read before tick, so justStopped is true only on the tick the wall
			// changes, and op 2 is sent once.
			boolean wasStopped = wall.isStopped();
			wall.tick(now);
			if (!wall.isStopped()) {
				long tSwallow = System.nanoTime();
				swallow(level, wall);
				lastSwallowNanos = System.nanoTime() - tSwallow;
				maxSwallowNanos = Math.max(maxSwallowNanos, lastSwallowNanos);
			}
			send(level, wall, now, !wasStopped && wall.isStopped());
		}
		// 铺设痕迹：每 tick 总量至多 trailPerTick 格，按墙的顺序分摊。
		long tTrail = System.nanoTime();
		// The budget passes down the list, e.g. with 64, the first wall placing 50 leaves 14 for
		// the second, and the walls after that get nothing.
		int budget = WallTuning.trailPerTick;
		for (CreepingWall wall : walls) {
			if (budget <= 0) break;
			budget -= wall.placeTrail(now, budget);
		}
		lastTrailNanos = System.nanoTime() - tTrail;
		maxTrailNanos = Math.max(maxTrailNanos, lastTrailNanos);
		// 移除已结束的墙，并通知维度内所有玩家。
		walls.removeIf(wall -> {
			if (wall.isFinished()) {
				broadcast(level, wall, new CreepingWallPayload(wall.id, (byte) 3,
						wall.origin, new int[0], 0.0F));
				return true;
			}
			return false;
		});
		// 约每秒结算一次分送速率。
		if (now - windowStart >= 20L) {
			// The rate scales the window bytes to 20 ticks, e.g. 4000 bytes over 20 ticks gives
			// 4000 bytes per second.
			sentBytesPerSecond = sentBytesWindow * 20.0 / Math.max(1L, now - windowStart);
			maxSentBytesPerSecond = Math.max(maxSentBytesPerSecond, (long) sentBytesPerSecond);
			sentBytesWindow = 0L;
			windowStart = now;
		}
	}

	/**
	 * 吞食墙体范围内触及填充格的存活生物：玩家交给 {@link WallRemains#consume}，怪物直接移除并计数。
	 * 创造 / 旁观玩家、非怪物生物、末影龙与凋灵不受影响。
	 */
	static void swallow(ServerLevel level, CreepingWall wall) {
		if (wall.filled.isEmpty()) return;
		// The query box reaches one block below the minimums and two beyond the maximums, so the
		// full max block and a one-block margin are covered; touches does the exact test.
		var aabb = new AABB(
				wall.minX - 1, wall.minY - 1, wall.minZ - 1,
				wall.maxX + 2, wall.maxY + 2, wall.maxZ + 2);
		List<LivingEntity> victims = new ArrayList<>();
		for (LivingEntity e : level.m_6443_(LivingEntity.class, aabb, LivingEntity::m_6084_)) {
			// Creative and spectator players are skipped, and among non-players only mobs other
			// than the ender dragon and the wither can be taken.
			if (e instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_())) continue;
			if (!(e instanceof ServerPlayer)
					&& (!(e instanceof Mob) || e instanceof EnderDragon || e instanceof WitherBoss)) continue;
			if (!touches(wall, e.m_20191_())) continue;
			victims.add(e);
		}
		// Entities are collected first and handled after the scan; players go to WallRemains and
		// are not counted, while mobs are removed and counted.
		for (LivingEntity mob : victims) {
			if (mob instanceof ServerPlayer player) {
				WallRemains.consume(level, player);
			} else {
				mob.m_146870_();
				wall.swallowOne();
			}
		}
	}

	/** 生物存活且触及墙的填充格时立即吞食；返回是否吞食。 */
	public static boolean swallowIfInside(ServerLevel level, CreepingWall wall, LivingEntity mob) {
		// None of the player-mode or mob-type filters used by swallow apply here; any living
		// entity touching a filled cell is taken.
		if (!mob.m_6084_() || !touches(wall, mob.m_20191_())) return false;
		if (mob instanceof ServerPlayer player) {
			WallRemains.consume(level, player);
		} else {
			mob.m_146870_();
			wall.swallowOne();
		}
		return true;
	}

	/** 包围盒（外扩 0.05）覆盖的格子中是否有墙的填充格。 */
	static boolean touches(CreepingWall wall, AABB box) {
		// The 0.05 growth lets an entity standing flush against a cell count, e.g. a box edge at x
		// = 10.0 becomes 9.95, which floors into cell 9.
		AABB b = box.m_82406_(0.05);
		int x0 = Mth.m_14107_(b.f_82288_), x1 = Mth.m_14107_(b.f_82291_);
		int y0 = Mth.m_14107_(b.f_82289_), y1 = Mth.m_14107_(b.f_82292_);
		int z0 = Mth.m_14107_(b.f_82290_), z1 = Mth.m_14107_(b.f_82293_);
		// The ranges are inclusive, so the work grows with the number of cells the grown box
		// covers.
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++) {
					long k = BlockPos.m_121882_(x, y, z);
					if (wall.filled.contains(k)) return true;
				}
		return false;
	}

	/**
	 * 向墙附近（包围盒外扩 sendRadius）的玩家分送：新定型格（op 0）、周期性前锋快照（op 1）
	 * 与停止通知（op 2）；随后清空新定型格。
	 */
	private static void send(ServerLevel level, CreepingWall wall, long now, boolean justStopped) {
		// With an interval of 40, front snapshots go out on ticks 0, 40, 80 counted from the
		// wall's start tick.
		boolean pushFront = (now - wall.startTick) % WallTuning.snapshotIntervalTicks == 0L;
		int radius = WallTuning.sendRadius;
		float blocksPerTick = (float) (WallTuning.speed() / 20.0);
		for (ServerPlayer player : level.m_6907_()) {
			BlockPos pc = player.m_20183_();
			// A cheap bounds check on the player's block against the wall box widened by radius;
			// near then applies the spherical radius.
			if (pc.m_123341_() < wall.minX - radius || pc.m_123341_() > wall.maxX + radius
					|| pc.m_123342_() < wall.minY - radius || pc.m_123342_() > wall.maxY + radius
					|| pc.m_123343_() < wall.minZ - radius || pc.m_123343_() > wall.maxZ + radius) {
				continue;
			}
			if (!wall.newlySettled.isEmpty()) {
				// Offsets are relative to the player's block pc, which is also sent as the payload
				// origin.
				int[] offs = near(pc, wall.newlySettled.iterator(), radius);
				if (offs.length > 0) {
					sendTo(player, new CreepingWallPayload(wall.id, (byte) 0,
							pc, offs, blocksPerTick));
					// 墙声只在本 tick 有新定型格时播放。
					if (now % 15L == 0L) roar(level, player, pc, offs, now);
				}
			}
			// Front snapshots go out only while the wall is running.
			if (pushFront && !wall.isStopped() && !wall.front.isEmpty()) {
				int[] offs = near(pc, wall.front.iterator(), radius);
				if (offs.length > 0) {
					sendTo(player, new CreepingWallPayload(wall.id, (byte) 1,
							pc, offs, blocksPerTick));
				}
			}
			if (justStopped) {
				sendTo(player, new CreepingWallPayload(wall.id, (byte) 2,
						pc, new int[0], blocksPerTick));
			}
		}
		// This happens after all players were visited, even when none were in range, so each
		// settled cell is sent only on the tick it appears.
		wall.newlySettled.clear();
	}

	/** 在离玩家最近（48 格内）的新定型格处向该玩家播放墙声；每三次附加一个低沉音效。 */
	private static void roar(ServerLevel level, ServerPlayer player, BlockPos pc, int[] offs, long now) {
		int best = -1, bestD2 = Integer.MAX_VALUE;
		for (int o : offs) {
			// Distances are rebuilt from the unpacked offsets relative to pc; anything beyond 48
			// squared, 2304, plays nothing.
			int d2 = CreepingWallPayload.dx(o) * CreepingWallPayload.dx(o)
					+ CreepingWallPayload.dy(o) * CreepingWallPayload.dy(o)
					+ CreepingWallPayload.dz(o) * CreepingWallPayload.dz(o);
			if (d2 < bestD2) {
				bestD2 = d2;
				best = o;
			}
		}
		if (best < 0 || bestD2 > 48 * 48) return;
		// Adding 0.5 places the sound at the centre of the chosen cell.
		double sx = pc.m_123341_() + CreepingWallPayload.dx(best) + 0.5;
		double sy = pc.m_123342_() + CreepingWallPayload.dy(best) + 0.5;
		double sz = pc.m_123343_() + CreepingWallPayload.dz(best) + 0.5;
		// The packet goes only to this player, so each player hears the wall at their own nearest
		// cell.
		player.f_8906_.m_9829_(new ClientboundSoundPacket(
				BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_215780_),
				SoundSource.HOSTILE, sx, sy, sz, 1.6F, 0.45F + level.f_46441_.m_188501_() * 0.1F,
				level.f_46441_.m_188505_()));
		// roar runs only on ticks divisible by 15, so now / 15 counts those calls; the low sound
		// plays on every third, e.g. tick 45 but not 15 or 30.
		if (now / 15L % 3L == 0L) {
			player.f_8906_.m_9829_(new ClientboundSoundPacket(
					BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_144206_),
					SoundSource.HOSTILE, sx, sy, sz, 1.2F, 0.5F, level.f_46441_.m_188505_()));
		}
	}

	/** 取出距 origin 不超过 radius 的格；超过 sendCap 时只留最近的，编码为包内相对偏移。 */
	private static int[] near(BlockPos origin, LongIterator it, int radius) {
		// 原语长表 + 并行距离表。
		LongArrayList ls = new LongArrayList();
		// Holds squared distances in step with the positions in ls, by index.
		IntArrayList ds = new IntArrayList();
		int r2 = radius * radius;
		while (it.hasNext()) {
			long p = it.nextLong();
			int dx = BlockPos.m_121983_(p) - origin.m_123341_();
			int dy = BlockPos.m_122008_(p) - origin.m_123342_();
			int dz = BlockPos.m_122015_(p) - origin.m_123343_();
			int d2 = dx * dx + dy * dy + dz * dz;
			if (d2 <= r2) {
				ls.add(p);
				ds.add(d2);
			}
		}
		int n = ls.size();
		Integer[] idx = new Integer[n];
		for (int i = 0; i < n; i++) idx[i] = i;
		// Sorting happens only over the cap; below it the iterator order is kept. With a cap of 3
		// and distances 9, 1, 4, 16, the order becomes 1, 2, 0, 3, and the first three are packed.
		if (n > WallTuning.sendCap) {
			Arrays.sort(idx, (a, b) -> Integer.compare(ds.getInt(a), ds.getInt(b)));
			n = WallTuning.sendCap;
		}
		int[] offs = new int[n];
		for (int i = 0; i < offs.length; i++) {
			long p = ls.getLong(idx[i]);
			offs[i] = CreepingWallPayload.pack(
					BlockPos.m_121983_(p) - origin.m_123341_(),
					BlockPos.m_122008_(p) - origin.m_123342_(),
					BlockPos.m_122015_(p) - origin.m_123343_());
		}
		return offs;
	}

	private static void sendTo(ServerPlayer player, CreepingWallPayload payload) {
		PacketDistributor.sendToPlayer(player, payload);
		// 累计估算的分送字节数。
		sentBytesTotal += payload.approxBytes();
		sentBytesWindow += payload.approxBytes();
	}

	/** 分送统计：总字节，以及每 20 tick 结算一次的速率与峰值。 */
	static long sentBytesTotal;
	static long sentBytesWindow;
	static long windowStart;
	static double sentBytesPerSecond;
	static long maxSentBytesPerSecond;
	/** 耗时统计（ns）：本 tick 的铺设 / 最近一次吞食，以及各自的峰值。 */
	static long lastTrailNanos;
	static long maxTrailNanos;
	static long lastSwallowNanos;
	static long maxSwallowNanos;

	/** 向维度内所有玩家发送同一个包。 */
	private static void broadcast(ServerLevel level, CreepingWall wall, CreepingWallPayload pkt) {
		for (ServerPlayer player : level.m_6907_()) {
			sendTo(player, pkt);
		}
	}

}
