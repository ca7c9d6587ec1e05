package com.veltera.overgrownvegetation.gametest;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdDirection;
import com.veltera.overgrownvegetation.td.TdSight;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the tower-defense invasion: out-of-sight spawning of
 * virtual swarms, the opening wave, and the attack direction.
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {
// ---- Virtual swarms & out-of-sight spawning --------------------------
@GameTest(template = "gametest_empty7", batch = "td")
public static void swarmsAreBornOutOfSight(GameTestHelper helper) {
// Property test over sampled directions. The invariants:
// - with nobody watching, or with push-out disabled, the distance stays in min..max
// - when the target is seen, the spawn lies at least sight + margin away from each viewer
// - the distance never goes beyond farthest
RandomSource random = RandomSource.create(20260926L);
// Offsets of 0.5 put the target at the center of its block.
double tx = 0.5, tz = 0.5; // target's block center
double min = 128, max = 192;
double margin = 16;
// The cap is 480 blocks, well above max.
double farthest = 160 * 3.0;
double eps = 1e-6;

TdSight.Viewer center = new TdSight.Viewer(tx, tz, 150); // standing on the target, sight 150
TdSight.Viewer east = new TdSight.Viewer(tx + 100, tz, 150); // 100 east of the target, sight 150
List<TdSight.Viewer> chain = List.of(
	new TdSight.Viewer(tx, tz, 100), new TdSight.Viewer(tx + 230, tz, 100)); // two circles whose margins overlap

for (int i = 0; i < 400; i++) {
	double angle = random.nextDouble() * Math.PI * 2;
	double ux = Math.cos(angle), uz = Math.sin(angle);

	double none = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(), margin, farthest, random);
	double off = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(center), -1, farthest, random);
	if (none < min - eps || none > max + eps || off < min - eps || off > max + eps) {
		helper.fail("見ている人なし(" + none + ")・押し出し無効(" + off + ")なのに輪 " + min + "\u301c" + max + " の外");
		return;
	}

	double d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(center), margin, farthest, random);
	// Seen from the target with sight 150 and margin 16, the band is 166..192, which still fits
	// under max.
	if (d < 150 + margin - eps || d > max + eps) {
		helper.fail("ターゲットに見える距離 150 の人がいるのに " + d + "(" + (150 + margin) + "\u301c" + max + " のはず)");
		return;
	}

	// A viewer off to the side: the spawn point must still lie outside his sight plus margin.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(east), margin, farthest, random);
	double fromEast = Math.hypot(tx + ux * d - east.x(), tz + uz * d - east.z());
	if (fromEast < 150 + margin - eps) {
		helper.fail("東へ 100 の人(見える距離 150)から " + fromEast + " の所で生まれた(向き "
			+ Math.round(Math.toDegrees(angle)) + " 度、ターゲットから " + d + ")");
		return;
	}

	// Two viewers in a chain: the spawn point must lie outside both circles plus margin.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, chain, margin, farthest, random);
	for (TdSight.Viewer v : chain) {
		double from = Math.hypot(tx + ux * d - v.x(), tz + uz * d - v.z());
		if (from < v.sight() + margin - eps) {
			helper.fail("つながった 2 人の円の中で生まれた: " + v + " から " + from
				+ "(向き " + Math.round(Math.toDegrees(angle)) + " 度、ターゲットから " + d + ")");
			return;
		}
	}

	// A viewer who sees farther than the cap: the distance stops at farthest.
	d = TdTestAccess.spawnDistance(tx, tz, angle, min, max, List.of(new TdSight.Viewer(tx, tz, 1000)), margin, farthest, random);
	if (Math.abs(d - farthest) > eps) {
		helper.fail("見える距離 1000 の人がいるとき上限 " + farthest + " で止まらない: " + d);
		return;
	}
}
helper.succeed();
}

// ---- Virtual swarm placement guarantee (opening wave) ----------------

@GameTest(template = "gametest_empty7", batch = "td_sight", timeoutTicks = 100)
public static void openingWaveIsBornOutOfSight(GameTestHelper helper) {
TdStage s = new TdStage(helper);
int cap = 30;
TdTable.Json json = new TdTable.Json();
json.concurrentCap = cap;
json.virtualReserve = 0;
s.useTable(TdTable.fromJson(json));

BlockPos target = s.abs(new BlockPos(3, 2, 3));
double tx = target.getX() + 0.5, tz = target.getZ() + 0.5;
double sight = 150;
TdTestAccess.setViewers(List.of(new TdSight.Viewer(tx, tz, sight)));
if (s.target(target) == null) return;
if (!s.start(target, priciestTdCost() * (cap + 1))) return; // budget for more than the concurrent cap

TdTicker.setIgnorePlayersForTests(true);
TdTable table = DesignData.td();
double margin = table.virtualSpawnBeyondSight();
long begin = helper.getTick();
helper.onEachTick(() -> {
	// Checking stops once the stage has passed or failed.
	if (s.done) return;
	Object[] opening = TdTestAccess.opening(s.server);
	if (!(boolean)opening[0]) {
		// The wave gets 60 ticks to arrive, inside the 100-tick timeout.
		if (helper.getTick() - begin > 60) s.fail("一斉投入が来ない: " + describe(TdData.get(s.server).live()));
		return;
	}
	List<double[]> swarms = TdTestAccess.virtualPositions(s.server);
	if (swarms.isEmpty()) {
		// An opening without virtual swarms must not pass vacuously.
		s.fail("一斉投入の群れが無い: " + describe(TdData.get(s.server).live()));
		return;
	}
	long needed = 0;
	for (double[] v : swarms) {
		double d = Math.hypot(v[0] - tx, v[1] - tz);
		// Each swarm must start in the band sight + margin .. sight + 2 * margin.
		if (d < sight + margin - 1e-6 || d > sight + 2 * margin + 1e-6) {
			s.fail("一斉投入の群れがターゲットから " + d + " で生まれた(見える距離 "
				+ sight + " の外 " + (sight + margin) + "\u301c" + (sight + 2 * margin) + " のはず)");
			return;
		}
		// This is the tick count for the farthest swarm to close down to materializeRadius. For
		// example, d 180, radius 20 and v[2] 2 give 80 ticks.
		needed = Math.max(needed, (long)Math.ceil((d - table.materializeRadius()) / v[2]));
	}
	// The deadline must leave time for the slowest swarm to arrive, plus a hundred ticks.
	long left = (long)opening[1] - s.level.getGameTime();
	// Besides the slowest swarm's travel time, the deadline must leave a slack of 100 ticks.
	if (left < needed + 100) {
		s.fail("毎 tick 実体にする期限があと " + left + " tick(いちばん遅い群れが着くまで "
			+ needed + " + 100 以上のはず)");
		return;
	}
	s.pass();
});
}

// ---- Attack direction ------------------------------------------------

@GameTest(template = "gametest_empty7", batch = "td")
public static void fanPickStaysInsideAndSpreads(GameTestHelper helper) {
// For each of several directions, pick a dozen angles in the fan and check:
// - every pick stays within ±half, the first one within the middle half
// - the widest gap left between the picks stays below 20 degrees
RandomSource random = RandomSource.create(20260926L);
double half = Math.toRadians(30);

for (TdDirection d : List.of(TdDirection.NORTH, TdDirection.WEST, TdDirection.NORTHEAST)) {
	// Two angles already taken, both outside the fan.
	List<Double> taken = new ArrayList<>(List.of(
		d.bearing() + Math.PI, d.bearing() + Math.PI / 2));
	List<Double> offsets = new ArrayList<>();
	for (int i = 0; i < 12; i++) {
		double a = TdTestAccess.pickAngleInFan(taken, d.bearing(), half, random);
		double off = angleDiff(d.bearing(), a);
		// The first pick must fall within ±15°, half of the ±30° fan.
		if (Math.abs(off) > half + 1e-9 || (i == 0 && Math.abs(off) > half * 0.5 + 1e-9)) {
			helper.fail(d.key() + " の扇の " + (i == 0 ? "真ん中の半分" : "中") + "から外れた: "
				+ Math.toDegrees(off) + " 度");
			return;
		}
		taken.add(a);
		offsets.add(off);
	}
	offsets.sort(null);
	double prev = -half, widest = 0;
	// The loop runs one step past the list so the last gap, up to +half, is measured. The first
	// gap starts at -half, so both fan edges count as gaps.
	for (int i = 0; i <= offsets.size(); i++) {
		double next = i < offsets.size() ? offsets.get(i) : half;
		widest = Math.max(widest, next - prev);
		prev = next;
	}
	// Twelve evenly spread picks in a 60° fan would leave gaps of about 4.6°, so 20° allows for
	// randomness.
	if (widest >= Math.toRadians(20)) {
		helper.fail(d.key() + " の扇に " + Math.toDegrees(widest) + " 度の隙間が残る"
			+ "(12 群れで 20 度より狭いはず)");
		return;
	}
}
helper.succeed();
}

@GameTest(template = "gametest_empty7", batch = "td")
public static void directionRollFollowsShareAndOvergrowth(GameTestHelper helper) {
	RandomSource random = RandomSource.create(20260926L);
	int n = 4000;
	// Overgrowth only in the north sector.
	double[] northOnly = new double[8];
	northOnly[TdTestAccess.sectorIndex(TdDirection.NORTH)] = 100;

	// ---- directional share 0.6 -> all-around 0.4; the directional rolls lean toward the north ----
	int[] hits = new int[TdDirection.values().length];
	for (int i = 0; i < n; i++) {
		hits[TdTestAccess.rollDirection(northOnly, 0.6, 0.75, random).ordinal()]++;
	}
	double around = (double)hits[TdDirection.AROUND.ordinal()] / n;
	int directional = n - hits[TdDirection.AROUND.ordinal()];
	// A directional share of 0.6 leaves 1 - 0.6 = 0.4 for all-around.
	if (Math.abs(around - 0.4) > 0.03) {
		helper.fail("全方位が " + around + "(4 割のはず)");
		return;
	}
	for (TdDirection d : TdDirection.values()) {
		if (!d.around()) {
			// Shares are taken over the directional rolls, not over n, so the all-around rolls do
			// not dilute them.
			double share = (double)hits[d.ordinal()] / directional;
			// With lean 0.75 and overgrowth only in the north, north gets 0.75 + 0.25 / 8 =
			// 0.78125 of the directional rolls, and each other direction gets 0.25 / 8 = 0.03125.
			// The eight shares sum to 1.
			double want = d == TdDirection.NORTH ? 0.78125 : 0.03125;
			if (Math.abs(share - want) > (d == TdDirection.NORTH ? 0.03 : 0.015)) {
				helper.fail("過繁茂が北だけのとき " + d.key() + " が一方向の " + share + "(" + want + " のはず)");
				return;
			}
		}
	}

	// ---- no overgrowth, share 1.0 -> all eight directions equally, never all-around ----
	Arrays.fill(hits, 0);
	for (int i = 0; i < n; i++) {
		// An all-zero overgrowth array leaves no sector to lean toward.
		hits[TdTestAccess.rollDirection(new double[8], 1.0, 0.75, random).ordinal()]++;
	}
	for (TdDirection d : TdDirection.values()) {
		double share = hits[d.ordinal()] / (double)n;
		double want = d.around() ? 0 : 1.0 / 8;
		if (Math.abs(share - want) > 0.025) {
			helper.fail("過繁茂が無いとき " + d.key() + " が " + share + "(" + want + " のはず)");
			return;
		}
	}

	// ---- share 0 must never yield a direction ----
	for (int i = 0; i < 200; i++) {
		// With a directional share of 0, every roll must be AROUND whatever the overgrowth.
		if (TdTestAccess.rollDirection(northOnly, 0.0, 0.75, random) != TdDirection.AROUND) {
			helper.fail("一方向の割合 0 なのに一方向になった");
			return;
		}
	}

	// Counting overgrowth: only the north sector should count any.
	double[] sectors = TdTestAccess.overgrownSectors(8, 8, 192,
		c -> (c.x == 0 && c.z <= 0) || (c.x == 20 && c.z == -20));
	for (TdDirection d : TdDirection.values()) {
		if (!d.around()) {
			double want = d == TdDirection.NORTH ? 12 : 0;
			if (sectors[TdTestAccess.sectorIndex(d)] != want) {
				helper.fail("過繁茂の数え: " + d.key() + " が "
					+ sectors[TdTestAccess.sectorIndex(d)] + "(" + want + " のはず): "
					+ Arrays.toString(sectors));
				return;
			}
		}
	}

	// ---- full lean toward overgrowth: only the north may come out ----
	for (int i = 0; i < 100; i++) {
		// With share 1.0 and lean 1.0, only the sole overgrown sector may be rolled.
		if (TdTestAccess.rollDirection(sectors, 1.0, 1.0, random) != TdDirection.NORTH) {
			helper.fail("過繁茂が北だけ・寄せ 1.0 なのに北以外になった");
			return;
		}
	}

	helper.succeed();
}

@GameTest(template = "gametest_empty7", batch = "td_direction", timeoutTicks = 100)
public static void commandStartsInvasionFromTheNorth(GameTestHelper helper) {
	TdStage s = new TdStage(helper);
	int cap = 30;
	TdTable.Json json = new TdTable.Json();
	json.concurrentCap = cap;
	json.virtualReserve = 0;
	s.useTable(TdTable.fromJson(json));

	BlockPos target = s.abs(new BlockPos(3, 2, 3));
	if (s.target(target) == null) return;
	TdTicker.setIgnorePlayersForTests(true);

	// Budget for more than the concurrent cap, as in openingWaveIsBornOutOfSight.
	long budget = (long)Math.ceil(priciestTdCost() * (cap + 1));
	CommandSourceStack source = s.server.createCommandSourceStack()
		.withLevel(s.level)
		.withPosition(Vec3.atCenterOf(target))
		.withPermission(4)
		.withSuppressedOutput();
	s.server.getCommands().performPrefixedCommand(source, "ov td start north " + budget);

	TdData.Event started = TdData.get(s.server).active();
	if (started == null) {
		s.fail("/ov td start north " + budget + " で侵攻が始まらない("
			+ TdData.get(s.server).lastOutcome() + ")");
		return;
	}
	// A command-started invasion must be non-refundable and carry exactly the given budget and
	// direction.
	if (started.direction() != TdDirection.NORTH || started.refundable() || Math.abs(started.budget() - budget) > 1e-6) {
		s.fail("コマンドの向き・予算にならない: 向き " + started.direction().key()
			+ " / 予算 " + started.budget() + " / 払い戻し " + started.refundable());
		return;
	}

	double tx = target.getX() + 0.5, tz = target.getZ() + 0.5;
	double north = TdDirection.NORTH.bearing(), half = Math.toRadians(DesignData.td().directionalSpread());
	long begin = helper.getTick();
	helper.onEachTick(() -> {
		if (s.done) return;
		if (!(boolean)TdTestAccess.opening(s.server)[0]) {
			if (helper.getTick() - begin > 60) s.fail("一斉投入が来ない: " + describe(TdData.get(s.server).live()));
			return;
		}
		List<double[]> swarms = TdTestAccess.virtualPositions(s.server);
		if (swarms.isEmpty()) {
			s.fail("一斉投入の群れが無い");
			return;
		}
		for (double[] v : swarms) {
			// atan2(dz, dx) matches the cos/sin convention used for spawn directions in
			// swarmsAreBornOutOfSight.
			double off = angleDiff(north, Math.atan2(v[1] - tz, v[0] - tx));
			if (Math.abs(off) > half + 1e-6) {
				s.fail("北の侵攻の群れが北の扇(± " + Math.toDegrees(half) + " 度)の外: "
					+ Math.toDegrees(off) + " 度");
				return;
			}
		}

		// Swarms added just inside the fan's edges must not sidestep out of the fan.
		for (int i = 0; i < 20; i++) {
			// The swarms alternate between the two edges, 1° inside the fan.
			double edge = north + (i % 2 == 0 ? 1 : -1) * (half - Math.toRadians(1));
			TdTestAccess.addVirtualSwarm(s.server,
				new Vec3(tx + Math.cos(edge) * 150, target.getY(), tz + Math.sin(edge) * 150),
				ModEntities.ARBORA.get(), 1, 0);
			// The swarm just added is the last entry, so its index is size - 1.
			int index = TdTestAccess.virtualPositions(s.server).size() - 1;
			// A fresh seed per swarm keeps each sidestep reproducible.
			TdTestAccess.startSidestep(s.server, index, RandomSource.create(i));
			double off = angleDiff(north, TdTestAccess.sidestepAngle(s.server, index));
			if (Math.abs(off) > half + 1e-6) {
				s.fail("扇の端(" + Math.round(Math.toDegrees(edge - north)) + " 度)の群れが扇の外へ横歩きする: "
					+ Math.toDegrees(off) + " 度");
				return;
			}
		}
		s.pass();
	});
}

/**
 * Java's % keeps the dividend's sign, so diff starts in (-2π, 2π) and is folded into (-π, π]. For
 * example, agreed 10° and point 350° give 340°, which becomes -20°.
 */
private static double angleDiff(double agreed, double point) {
	double diff = (point - agreed) % (Math.PI * 2);
	if (diff > Math.PI) diff -= Math.PI * 2; else if (diff <= -Math.PI) diff += Math.PI * 2;
	return diff;
}

}
