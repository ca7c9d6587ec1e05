package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdAssaultGoal;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.GiantTreeGrowthQueue;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * TD（樹木侵略）の GameTest。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

	// ---- 到達: 壁を削って裏のターゲットに着く ----

	/**
	 * x=4 に石の壁(z=0..6, y=2..7)を立て、そのすぐ裏(5,2,3)のターゲットをアルボラ 2 体の群れが
	 * 1100 tick のうちに削れるかを見る。削れたときは、壁の中央 3×3 に石が残っていないことも確かめる。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 1200, batch = "td_wall")
	public static void targetBehindWallIsBreached(GameTestHelper helper) {
		TdStage s = new TdStage(helper);
		BlockState wall = Blocks.STONE.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), wall);
			}
		}
		BlockPos target = s.abs(new BlockPos(5, 2, 3));
		TargetBlockEntity be = s.target(target);
		// A failed setup ends the test here, before any tick handler is registered.
		if (be == null || !s.start(target, 0.0D)) {
			return;
		}
		// Set only after the invasion has started, so a setup failure above leaves the flag as it
		// was.
		TdTicker.setIgnorePlayersForTests(true);

		String eventId = s.eventId();
		// Both members share one swarm id, with indices 0 and 1 out of a size of 2, so they form a
		// single swarm.
		UUID id = UUID.randomUUID();
		s.member(ModEntities.ARBORA.get(), new Vec3(2.5D, 2.0D, 3.5D), id, 0, 2, eventId, false);
		s.member(ModEntities.ARBORA.get(), new Vec3(1.5D, 2.0D, 3.5D), id, 1, 2, eventId, false);
		// The alive count matches the two members spawned above.
		TdTestAccess.setAlive(s.server, 2);
		Swarm serverSwarm = SwarmManager.get(s.level, id);
		if (serverSwarm == null) {
			s.fail("TD の攻め手の群れが湧かせた時点で登録されていない");
			return;
		}
		// Keeps the swarm inside this test's area, so it cannot wander into neighbouring test
		// structures.
		serverSwarm.setTestBounds(helper.getBounds());
		float max = be.maxHp();

		helper.onEachTick(() -> {
			if (s.done) {
				return;
			}
			// The 0.001 margin ignores float rounding, so any real loss of hp counts as a breach.
			if (be.hp() < max - 0.001F) {
				// ターゲットが削られた: 壁の中央 3×3 に残った石を集める
				StringBuilder left = new StringBuilder();
				// This is the middle 3 × 3 of the wall (z 2..4, y 2..4), lined up with the target
				// at z=3, y=2.
				for (int z = 2; z <= 4; z++) {
					for (int y = 2; y <= 4; y++) {
						if (s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.STONE)) {
							left.append(" (4, ").append(y).append(", ").append(z).append(')');
						}
					}
				}
				if (!left.isEmpty()) {
					s.fail("アルボラだけの群れの穴が 3 × 3 に満たない(残った石:" + left + ")");
					return;
				}
				s.pass();
				return;
			}
			// Stops at 1100, leaving 100 ticks before the 1200-tick timeout, so the failure
			// carries swarm details instead of ending as a bare timeout.
			if (helper.getTick() >= 1100L) {
				Swarm sw = SwarmManager.get(s.level, id);
				int holes = 0;
				for (int z = 0; z <= 6; z++) {
					for (int y = 2; y <= 7; y++) {
						if (!s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.STONE)) {
							holes++;
						}
					}
				}
				s.fail("壁のすぐ裏のターゲットを 1100 tick のうちに削らない: 群れ "
						+ (sw == null ? "なし"
						: sw.mode() + " / 壊す壁 " + sw.breachPos() + " / 先導役 "
								+ (sw.vanguard() == null ? "なし"
								: helper.relativeVec(sw.vanguard().position())))
						+ " / 壁に開いた穴 " + holes);
			}
		});
	}

	// ---- 壁を叩く量と、自分の大きさの穴 ----

	/** x=4 の土の壁に対し、種ごとの壁への 1 回の量と、ファルキムネスが掘る穴の形を直接測る。 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_dig_rule")
	public static void wallDamageAndOwnSizeHole(GameTestHelper helper) {
		TdStage s = new TdStage(helper);
		BlockState dirt = Blocks.DIRT.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), dirt);
			}
		}
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		String eventId = s.eventId();
		Mob arbora = s.mob(ModEntities.ARBORA.get(), new Vec3(1.5D, 2.0D, 0.5D), true, null, eventId);
		Mob falcimnes = s.mob(ModEntities.FALCIMNES.get(), new Vec3(2.0D, 2.0D, 3.5D), true, null, eventId);
		// Refreshes the bounding box first, because the hole is sized from the mob's own
		// dimensions.
		falcimnes.refreshDimensions();
		Mob velophyll = s.mob(ModEntities.VELOPHYLL.get(), new Vec3(0.5D, 5.0D, 6.0D), true, null, eventId);

		// アルボラは攻撃力そのまま、ファルキムネスはアルボラの基準攻撃力を倍率で割った量、ヴェロフィルは 0
		float arboraHit = TdTestAccess.wallDamage(arbora);
		float falcHit = TdTestAccess.wallDamage(falcimnes);
		// For example, a base attack of 6 with a multiplier of 2 gives an expected hit of 3.
		float expectFalc = (float) (TdTestAccess.arboraBaseAttack() / DesignData.td().otherBreakTimeMultiplier());
		if (Math.abs(arboraHit - (float) arbora.getAttributeValue(Attributes.ATTACK_DAMAGE)) > 0.001F
				|| Math.abs(falcHit - expectFalc) > 0.001F
				|| TdTestAccess.wallDamage(velophyll) != 0.0F) {
			s.fail("壁を叩く量: アルボラ " + arboraHit + "(攻撃力 " + arbora.getAttributeValue(Attributes.ATTACK_DAMAGE) + " のはず)・ファルキムネス " + falcHit + "(" + expectFalc + " のはず)・ヴェロフィル " + TdTestAccess.wallDamage(velophyll));
			return;
		}

		// ファルキムネスの穴は壁の z=2..4・y=2..5(3 列 × 4 段)
		Set<BlockPos> want = new HashSet<>();
		// The expected hole is centred on the Falcimnes at z=3.5, so it spans z 2..4 and rises 4
		// blocks, y 2..5.
		for (int z = 2; z <= 4; z++) {
			for (int y = 2; y <= 5; y++) {
				want.add(s.abs(new BlockPos(4, y, z)));
			}
		}
		Set<BlockPos> got = new HashSet<>(TdTestAccess.digHole(falcimnes, target));
		if (!got.equals(want)) {
			s.fail("ファルキムネスの穴が 3 列 × 4 段でない: " + got.stream().map(helper::relativePos).toList());
			return;
		}
		s.pass();
	}

	// ---- 汚染されたブロックは侵攻中に壊れやすい: 設定表の倍率がそのまま叩く回数に出る ----

	/**
	 * 4 種のブロックを並べてファルキムネスに叩かせ、汚染の判定・壊すのに要る量・壊れるまでの回数を確かめる。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_rot")
	public static void corruptedBlocksBreakFasterDuringInvasion(GameTestHelper helper) {
		TdStage s = new TdStage(helper);
		BlockPos plain = s.abs(new BlockPos(3, 2, 1));
		BlockPos rotten = s.abs(new BlockPos(3, 2, 2));
		BlockPos concrete = s.abs(new BlockPos(3, 2, 4));
		BlockPos mossyConcrete = s.abs(new BlockPos(3, 2, 5));
		s.put(plain, Blocks.OAK_PLANKS.defaultBlockState());
		s.put(rotten, ModBlocks.OVERGROWN_PLANKS.get().defaultBlockState());
		s.put(concrete, Blocks.WHITE_CONCRETE.defaultBlockState());
		s.put(mossyConcrete, Blocks.WHITE_CONCRETE.defaultBlockState());
		// The cover is applied before the try block, and the finally block removes it on every
		// exit path, including early returns.
		OvergrownLayerData.cover(s.level, mossyConcrete);

		try {
			BlockPos target = s.abs(new BlockPos(6, 2, 3));
			if (s.target(target) == null || !s.start(target, 0.0D)) {
				return;
			}
			Mob flail = s.mob(ModEntities.FALCIMNES.get(), new Vec3(1.5D, 2.0D, 3.5D), true, null, s.eventId());
			float dps = TdTestAccess.wallDamage(flail);
			if (!(dps > 0.0F)) {
				s.fail("ファルキムネスが壁を削らない: " + dps);
				return;
			}

			TdTable td = DesignData.td();
			List<BlockPos> blocks = List.of(plain, rotten, concrete, mossyConcrete);
			List<String> kinds = List.of("オークの板材", "汚染された板材", "白いコンクリート", "苔で覆った白いコンクリート");
			StringBuilder bad = new StringBuilder();
			for (int i = 0; i < blocks.size(); i++) {
				BlockPos at = blocks.get(i);
				// Only the overgrown planks and the covered concrete count as corrupted. The two
				// concrete blocks differ only by the cover.
				boolean isCorrupted = at.equals(rotten) || at.equals(mossyConcrete);
				if (TdTestAccess.corrupted(s.level, at) != isCorrupted) {
					bad.append(kinds.get(i)).append(isCorrupted ? " を汚染と数えない" : " を汚染と数える").append(" / ");
					continue;
				}
				// Hardness is raised to at least 1, so soft blocks still need a full unit of
				// damage.
				double hardness = Math.max(1.0D, s.level.getBlockState(at).getDestroySpeed(s.level, at));
				// For example, hardness 2 with a factor of 1.5 and a multiplier of 0.5 gives 1.5.
				// The result is never below 1.
				double required = Math.max(1.0D, hardness * td.breakHardnessFactor()
						* (isCorrupted ? td.corruptedBreakTimeMultiplier() : 1.0D));
				double measured = TdTestAccess.requiredToBreak(s.level, at);
				if (Math.abs(measured - required) > 1e-6D) {
					bad.append(kinds.get(i)).append(" の要る量 ").append(measured).append("(").append(required)
							.append(" のはず)").append(" / ");
					continue;
				}
				// 1 回の量を積んで要る量に届くまでの回数が、壊れるまでに叩く回数
				int expected = 0;
				// This counts hits until the running total reaches the required amount. With
				// required 3 and dps 1.2, the totals are 0, 1.2 and 2.4, which gives 3 strikes.
				for (double done = 0.0D; done < required; done += (double) dps) {
					expected++;
				}
				int strikes = 0;
				String result = "";
				// The cap of 1000 ends the loop if the block never reports BROKEN.
				while (strikes < 1000) {
					result = TdTestAccess.strikeWall(flail, at);
					strikes++;
					if ("BROKEN".equals(result) || "INVALID".equals(result)) {
						break;
					}
				}
				// The block must break, and the number of strikes must match the count exactly.
				if (!"BROKEN".equals(result) || strikes != expected) {
					bad.append(kinds.get(i)).append(" を ").append(strikes).append(" 回叩いて ").append(result)
							.append("(").append(expected).append(" 回で壊れるはず)").append(" / ");
				}
			}
			// Every block is checked before failing, so one message lists all mismatches.
			if (bad.length() > 0) {
				s.fail("汚染されたブロックの壊しやすさ(1 回 " + dps + "、係数 " + td.corruptedBreakTimeMultiplier()
						+ "): " + bad);
				return;
			}
			s.pass();
		} finally {
			forgetCover(s.level, mossyConcrete);
		}
	}

	// ---- 巨大樹: 侵攻中は育たない ----

	/**
	 * 侵攻中は巨大樹を止めていることを確かめる。巨大樹の苗木を育てさせ、木の抽選も引いて、
	 * どちらからも巨大樹が積まれず、苗木がそのまま残ることを見る。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 40, batch = "td_giant")
	public static void saplingsDoNotBecomeGiantTreesDuringInvasion(GameTestHelper helper) {
		TdStage s = new TdStage(helper);
		// Checked before the invasion starts, so a pause seen later can only come from the
		// invasion.
		if (GiantTreeFeature.pausedByTd(s.level)) {
			s.fail("侵攻の前から巨大樹を止めている");
			return;
		}
		BlockPos sapling = s.abs(new BlockPos(1, 3, 1)), roll = s.abs(new BlockPos(1, 3, 5));
		// Dirt under the sapling gives it ground to grow on.
		s.put(sapling.below(), Blocks.DIRT.defaultBlockState());
		BlockState large = ModBlocks.GIANT_OVERGROWN_SAPLING.get().defaultBlockState()
				.setValue(SaplingBlock.STAGE, 1);
		s.put(sapling, large);
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		if (!GiantTreeFeature.pausedByTd(s.level)) {
			s.fail("侵攻中なのに巨大樹を止めていない");
			return;
		}
		// This baseline means only jobs added by this test are counted.
		int beforeQueue = GiantTreeGrowthQueue.pendingJobs(s.level);
		((SaplingBlock) large.getBlock()).advanceTree(s.level, sapling, large, s.level.random);
		var growthFeatures = s.level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);
		var treeRoll = growthFeatures.getOrThrow(ModBlocks.OVERGROWN_TREE_FEATURE);
		// 最初の nextFloat だけ 0 を返す乱数で木の抽選を引く
		GiantTreeFeature.beginSaplingGrowth();
		boolean grew;
		try {
			// The roll is placed at a separate spot, so its result cannot be mistaken for the
			// sapling's.
			grew = treeRoll.place(s.level, s.level.getChunkSource().getGenerator(), zeroFloats(1), roll);
		} finally {
			GiantTreeFeature.endSaplingGrowth();
		}
		int added = GiantTreeGrowthQueue.pendingJobs(s.level) - beforeQueue;
		if (added > 0) {
			// Queued jobs are discarded so no giant tree gets built after the test.
			GiantTreeGrowthQueue.discardJobsForTests(s.level);
		}
		BlockState saplingNow = s.level.getBlockState(sapling);
		BlockState rollNow = s.level.getBlockState(roll);
		if (added > 0 || grew || !saplingNow.is(ModBlocks.GIANT_OVERGROWN_SAPLING.get()) || !rollNow.isAir()) {
			s.fail("侵攻中に巨大樹が育つ: 積まれた巨大樹 " + added + " / 木の抽選 "
					+ (grew ? "生えた" : "失敗") + " / 巨大樹の苗木の場所 " + saplingNow
					+ " / 抽選の場所 " + rollNow);
			return;
		}
		s.pass();
	}

	/** 最初の {@code zeros} 回の nextFloat だけ 0 を返し、それ以外は実物の乱数に任せる。 */
	private static RandomSource zeroFloats(int zeros) {
		// Seed 0 makes every value after the zeroed floats repeatable.
		RandomSource real = RandomSource.create(0L);
		return new RandomSource() {
			private int left = zeros;

			// Every method except nextFloat delegates to the seeded source.
			@Override public RandomSource fork() { return real.fork(); }
			@Override public PositionalRandomFactory forkPositional() { return real.forkPositional(); }
			@Override public void setSeed(long seed) { real.setSeed(seed); }
			@Override public int nextInt() { return real.nextInt(); }
			@Override public int nextInt(int bound) { return real.nextInt(bound); }
			@Override public long nextLong() { return real.nextLong(); }
			@Override public boolean nextBoolean() { return real.nextBoolean(); }

			@Override
			public float nextFloat() {
				// The counter is shared across calls: after `zeros` calls, floats come from the
				// real source.
				if (left > 0) {
					left--;
					return 0.0F;
				}
				return real.nextFloat();
			}

			@Override public double nextDouble() { return real.nextDouble(); }
			@Override public double nextGaussian() { return real.nextGaussian(); }
		};
	}

	/** 苔で覆った場所を空気に戻し、その場所の覆いを問い合わせる。 */
	private static void forgetCover(ServerLevel level, BlockPos pos) {
		// Flag 2 sends the change to clients without updating neighbouring blocks.
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
		OvergrownLayerData.isCovered(level, pos);
	}

	// ---- 護衛が壁を掘る ----

	/**
	 * x=4 の土の壁の向こうにターゲットを置き、護衛のファルキムネスが 550 tick のうちに
	 * 壁を 1 マスでも崩すかを見る。
	 */
	@GameTest(template = "gametest_empty7", timeoutTicks = 600, batch = "td_dig")
	public static void escortDigsThroughWall(GameTestHelper helper) {
		TdStage s = new TdStage(helper);
		BlockState wall = Blocks.DIRT.defaultBlockState();
		for (int z = 0; z <= 6; z++) {
			for (int y = 2; y <= 7; y++) {
				s.put(s.abs(new BlockPos(4, y, z)), wall);
			}
		}
		BlockPos target = s.abs(new BlockPos(6, 2, 3));
		if (s.target(target) == null || !s.start(target, 0.0D)) {
			return;
		}
		TdTicker.setIgnorePlayersForTests(true);
		Mob escort = s.mob(ModEntities.FALCIMNES.get(), new Vec3(2.0D, 2.0D, 3.5D), false, null, s.eventId());
		escort.refreshDimensions();
		// The alive count matches the single escort.
		TdTestAccess.setAlive(s.server, 1);

		helper.onEachTick(() -> {
			if (s.done) {
				return;
			}
			// 壁の土が 1 マスでも崩れていれば合格
			for (int z = 0; z <= 6; z++) {
				for (int y = 2; y <= 7; y++) {
					if (!s.level.getBlockState(s.abs(new BlockPos(4, y, z))).is(Blocks.DIRT)) {
						s.pass();
						return;
					}
				}
			}
			// Stops at 550, leaving 50 ticks before the 600-tick timeout, so the goal and path
			// details are reported.
			if (helper.getTick() >= 550L) {
				StringBuilder extra = new StringBuilder();
				// Lists the running goals, plus the assault goal's state whether or not it is
				// running.
				escort.goalSelector.getAvailableGoals().forEach(g -> {
					if (g.isRunning()) {
						extra.append(' ').append(g.getGoal().getClass().getSimpleName());
					}
					if (g.getGoal() instanceof TdAssaultGoal tdGoal) {
						extra.append(" [").append(tdGoal.debugState()).append(']');
					}
				});
				s.fail("護衛が 550 tick のうちに壁を 1 マスも崩さない: 位置 " + helper.relativeVec(escort.position())
						+ " / 標的 " + escort.getTarget()
						+ " / 経路 " + escort.getNavigation().getPath()
						+ " / Goal" + extra
						+ " / 幅 " + escort.getBbWidth());
			}
		});
	}
}
