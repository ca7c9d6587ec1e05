/*
 * Builds block-by-block blueprints for the structures of a base, with one static method per
 * structure kind. Each method fills a Builder with block-state strings at local x, y, z
 * coordinates, where y 0 is the ground layer, and most structures put their entrance on the +z
 * (south) face. build seeds a Random from the plot, picks the method for the plot's kind, runs
 * Connections.resolveAll on the filled Builder, and returns the result rotated to the plot's
 * facing. Shared helpers such as tower, switchbackStairs and containerBox write into the caller's
 * Builder, so the order of calls decides which block wins where shapes overlap. walkway is a
 * second public entry for corridors whose two ends sit at different heights.
 */
package com.veltera.overgrownvegetation.base.plan;

import com.veltera.overgrownvegetation.base.plan.Blueprint.Builder;

import java.util.Random;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

/**
 * Plot の種類ごとに建物の図面を組み立てる。
 * 最後に Connections で接続を解決し、Plot の向きへ回す。
 */
public final class Blueprints {

	// よく使うブロック ID
	private static final String DOOR = "minecraft:dark_oak_door";
	/**
	 * Fence gate used for the ammo bunker compound gate and for both gatehouse variants.
	 */
	private static final String GATE = "minecraft:dark_oak_fence_gate";
	/**
	 * Reinforced-concrete slab id, passed through Pal.slab with "top" or "bottom" for canopies,
	 * landings and steps.
	 */
	private static final String RC_SLAB = "overgrown_vegetation:reinforced_concrete_slab";
	/**
	 * The three sandstone tent materials are shared by tentVault, barracksTentLarge and
	 * warehouseTent, so changing them restyles every tent together.
	 */
	private static final String TENT_STAIRS = "minecraft:smooth_sandstone_stairs";
	private static final String TENT = "minecraft:smooth_sandstone";
	private static final String TENT_SLAB = "minecraft:smooth_sandstone_slab";
	private static final String ROOF_STAIRS = "minecraft:dark_oak_stairs";
	private static final String ROOF_SLAB = "minecraft:dark_oak_slab";
	private static final String OLIVE = "minecraft:green_terracotta";
	/**
	 * Colors are picked with rng.nextInt(CONTAINER_COLORS.length), so changing the length or order
	 * of this array changes the colors that existing plot seeds produce.
	 */
	private static final String[] CONTAINER_COLORS = {"minecraft:orange_terracotta", "minecraft:green_terracotta",
			"minecraft:blue_terracotta", "minecraft:brown_terracotta", "minecraft:red_terracotta",
			"minecraft:light_gray_terracotta", "minecraft:cyan_terracotta"};

	// 研究施設用の定数
	private static final String WOOL = "minecraft:white_wool";
	private static final String RED_WOOL = "minecraft:red_wool";
	private static final String MED_SLAB = "minecraft:smooth_quartz_slab";
	private static final String LAB_DOOR = "minecraft:birch_door";
	private static final String TEAL = "minecraft:cyan_terracotta";
	/**
	 * A full block-state string with all three bottle slots empty; set writes it as given, with no
	 * Pal helper.
	 */
	private static final String BREWING_STAND = "minecraft:brewing_stand[has_bottle_0=false,has_bottle_1=false,has_bottle_2=false]";
	private static final String WATER_CAULDRON_FULL = "minecraft:water_cauldron[level=3]";
	private static final String END_ROD_DOWN = "minecraft:end_rod[facing=down]";
	/**
	 * Placed through Pal.facing, which adds the orientation to this id.
	 */
	private static final String RESEARCH_TABLE = "overgrown_vegetation:research_table";

	/** Plot から図面を組み立て、Plot の向きへ回して返す。 */
	public static Blueprint build(Plot plot, int deckLevel) {
		// Every random draw in the per-kind methods comes from this one instance, in call order.
		// Adding, removing or reordering a draw in a method therefore changes the result for every
		// plot of that kind with the same seed.
		Random rng = new Random(plot.seed());
		// The plot's width and depth are only passed to the kinds whose size follows the plot:
		// container yard, ammo bunker, parking and research walkway. Every other kind builds at
		// fixed dimensions whatever the plot size.
		int w = plot.width(), d = plot.depth();
		// A switch expression over the kind enum with no default must cover every constant, so
		// adding a kind makes this fail to compile until a case is added.
		Builder b = switch (plot.kind()) {
			case HQ -> hq(deckLevel, rng);
			case BARRACKS_TENT -> barracksTent(rng);
			case BARRACKS_TENT_LARGE -> barracksTentLarge(rng);
			case WAREHOUSE_TENT -> warehouseTent(rng);
			case WAREHOUSE -> warehouse(rng);
			case CONTAINER_YARD -> containerYard(w, d, rng);
			case AMMO_BUNKER -> ammoBunker(w, d, rng);
			case WORKSHOP -> workshop(rng);
			case VEHICLE_SHED -> vehicleShed(rng);
			case PARKING -> parking(w, d, rng);
			// Below deck level 4 the watchtower is wooden; from level 4 up it is concrete.
			case WATCHTOWER -> watchtower(deckLevel < 4, rng);
			// The same threshold of 4 picks the sandbag-booth gate below it and the two-tower
			// concrete gatehouse from 4 up.
			case GATEHOUSE -> deckLevel < 4 ? fenceGatehouse() : gatehouse();
			case CHECKPOINT -> checkpoint();
			case HELIPAD -> helipad();
			case FLAGPOLE -> flagpole();
			case SHELTER -> shelter();
			case GENERATOR -> generator();
			case WATER_TANK -> waterTank();
			case LATRINE -> latrine();
			case CONTAINER -> container(rng);
			case LIGHT_TOWER -> lightTower();
			case BARRIER -> barrier();
			// ── 浄化施設 ──
			case PURIFIER_MAST -> purifierMast();
			case PURIFIER_TOWER -> purifierTower();
			// ── 研究施設 ──
			case MEDICAL_TENT -> medicalTent();
			case FIELD_LAB -> fieldLab();
			case OBSERVATION_POST -> observationPost();
			case ANNEX_LAB -> annexLab();
			case TEST_HALL -> testHall();
			// The plot depth becomes the corridor length with both ends at height 0; walkway()
			// builds the sloped version.
			case RESEARCH_WALKWAY -> walkwayBuilder(d, 0, 0); // 高低差なしの渡り廊下
		};
		// Connections runs on the unrotated Builder after every block is placed, so it works in
		// the same south-facing local frame that the methods above use.
		Connections.resolveAll(b);
		// Every method lays its structure out as if facing south; the finished Blueprint is then
		// rotated by the turns the plot's facing reports from south.
		return b.build().rotated(plot.facing().turnsFromSouth());
	}

	/** 範囲内のうち、未設定かエアのセルだけを埋める。 */
	static void fillFree(Builder b, int x1, int y1, int z1, int x2, int y2, int z2, String s) {
		// Each axis loops from the smaller to the larger bound, inclusive, so corners may be given
		// in either order. For example, (0,1,0) to (12,2,0) covers 13 cells in each of 2 layers.
		for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
			for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
				for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
					String cur = b.get(x, y, z);
					// A cell is written only when it lies inside the Builder and holds the empty
					// string or air, so a block placed earlier stays. ammoBunker relies on this to
					// run its fence along the edges without cutting through the earth mound or the
					// bunker walls.
					if (b.inside(x, y, z) && (cur.equals("") || cur.equals("minecraft:air"))) b.set(x, y, z, s);
				}
			}
		}
	}

	/** 司令部の階数。レベルに応じて 2～4 層になる。 */
	public static int hqFloors(int deckLevel) {
		// Deck level 2 or below gives 2 storeys, 3 or 4 give 3, and 5 and up give 4. hq calls
		// this, and it is public so other code can learn the height.
		return deckLevel >= 5 ? 4 : deckLevel >= 3 ? 3 : 2;
	}

	/**
	 * 司令部（幅 15×奥行き 11、高さは階数次第）。
	 * 1 階は作戦室、上階は机または寝台、屋上に昇降口・アンテナ・避雷針を置く。
	 * 階段は建物内の折返し階段。
	 */
	static Builder hq(int deckLevel, Random rng) {
		int floors = hqFloors(deckLevel);
		int w = 15, d = 11, innerD = 9; // 外形／建物本体の奥行き
		// Storeys are 4 cells apart: a slab at f*4 and rooms at f*4+1..f*4+3. With 3 floors the
		// roof is at y 12 in a builder 21 high. switchbackStairs and hangLights depend on the same
		// 4-cell spacing.
		int roofY = floors * 4; // 屋根スラブの高さ
		// The extra 6 + floors layers above the roof hold the parapet, the antenna and its rod.
		// The antenna top rod lands at roofTopY + 4 + floors, which is the builder's top layer:
		// with 2 floors, h = 8 + 6 + 2 = 16 and the rod sits at y 15.
		Builder b = new Builder(w, roofY + 6 + floors, d);
		// Every cell above the ground layer starts as air, so no interior cell is left unset.
		b.fill(0, 1, 0, w - 1, b.h - 1, d - 1, "minecraft:air");
		// 基礎と 1 階床
		b.fill(0, 0, 0, w - 1, 0, innerD - 1, "overgrown_vegetation:reinforced_concrete");
		b.fill(1, 0, 1, w - 2, 0, innerD - 2, "minecraft:smooth_stone");
		// 上階の床
		for (int f = 1; f < floors; f++)
			b.fill(1, f * 4, 1, w - 2, f * 4, innerD - 2, "minecraft:smooth_stone");
		// 外壁と柱
		b.ring(0, 1, 0, w - 1, roofY, innerD - 1, "minecraft:light_gray_concrete");
		for (int cx : new int[]{0, 4, 10, w - 1}) { // 北面・南面の柱
			b.fill(cx, 1, 0, cx, roofY, 0, "overgrown_vegetation:reinforced_concrete");
			b.fill(cx, 1, innerD - 1, cx, roofY, innerD - 1, "overgrown_vegetation:reinforced_concrete");
		}
		b.fill(0, 1, 4, 0, roofY, 4, "overgrown_vegetation:reinforced_concrete"); // 側面の柱
		b.fill(w - 1, 1, 4, w - 1, roofY, 4, "overgrown_vegetation:reinforced_concrete");
		// The beams are drawn after the pillars, so at each storey boundary the light gray band
		// runs across the pillar columns too.
		for (int f = 1; f < floors; f++) // 各階の梁
			b.ring(0, f * 4, 0, w - 1, f * 4, innerD - 1, "minecraft:light_gray_concrete");
		// The roof fill covers the whole body footprint, including the top row of the wall ring.
		b.fill(0, roofY, 0, w - 1, roofY, innerD - 1, "minecraft:gray_concrete"); // 屋根
		b.ring(0, roofY + 1, 0, w - 1, roofY + 1, innerD - 1, "overgrown_vegetation:reinforced_concrete_wall"); // 屋上の胸壁
		// 窓：各階 2 段。1 階南面の玄関まわりは除く
		for (int f = 0; f < floors; f++) {
			int y = f * 4;
			for (int x = 1; x < w - 1; x++) {
				if (x == 4 || x == 10) continue; // 柱の位置
				b.set(x, y + 2, 0, "minecraft:gray_stained_glass_pane").set(x, y + 3, 0, "minecraft:gray_stained_glass_pane");
				// On the ground floor the south face skips x 5 to 9, where the entrance block is
				// built next.
				if (f != 0 || x < 5 || x > 9) // 玄関まわりは除く
					b.set(x, y + 2, innerD - 1, "minecraft:gray_stained_glass_pane").set(x, y + 3, innerD - 1, "minecraft:gray_stained_glass_pane");
			}
			for (int z : new int[]{2, 6}) { // 側面の窓
				b.set(0, y + 2, z, "minecraft:gray_stained_glass_pane").set(0, y + 3, z, "minecraft:gray_stained_glass_pane");
				b.set(w - 1, y + 2, z, "minecraft:gray_stained_glass_pane").set(w - 1, y + 3, z, "minecraft:gray_stained_glass_pane");
			}
		}
		// 玄関（南＝+z）：扉と両脇のガラス
		b.fill(5, 1, innerD - 1, 9, 3, innerD - 1, "minecraft:light_gray_concrete");
		// The door's lower half is at y 1 and its upper half at y 2; the third argument is false
		// and true for them.
		b.set(7, 1, innerD - 1, Pal.door(DOOR, Facing.NORTH, false, false));
		b.set(7, 2, innerD - 1, Pal.door(DOOR, Facing.NORTH, true, false));
		b.fill(6, 1, innerD - 1, 6, 3, innerD - 1, "minecraft:gray_stained_glass_pane");
		b.fill(8, 1, innerD - 1, 8, 3, innerD - 1, "minecraft:gray_stained_glass_pane");
		b.set(7, 3, innerD - 1, "minecraft:gray_stained_glass_pane");
		// 玄関前のポーチ
		b.fill(4, 0, innerD, 10, 0, d - 1, "minecraft:smooth_stone");
		b.fill(4, 4, innerD, 10, 4, d - 1, Pal.slab(RC_SLAB, "top"));
		b.fill(4, 1, d - 1, 4, 3, d - 1, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(10, 1, d - 1, 10, 3, d - 1, "overgrown_vegetation:reinforced_concrete_wall");
		// Sandbag rows at both ends of the outer porch row leave the middle clear in front of the
		// entrance.
		b.fill(0, 1, d - 1, 2, 1, d - 1, "overgrown_vegetation:sandbags");
		b.fill(12, 1, d - 1, 14, 1, d - 1, "overgrown_vegetation:sandbags");
		// ポーチの投光器
		b.set(5, 5, d - 1, Pal.floodlight(Facing.SOUTH));
		b.set(9, 5, d - 1, Pal.floodlight(Facing.SOUTH));
		// 建物内の折返し階段
		switchbackStairs(b, 1, 1, floors, "minecraft:stone_brick_stairs", "minecraft:iron_bars");
		// 基地端末
		b.set(7, 1, 1, "overgrown_vegetation:base_terminal[facing=south]");
		// 1 階：作戦机と椅子、観測機器、樽、本棚
		b.fill(6, 1, 3, 8, 1, 4, "minecraft:cartography_table");
		b.set(5, 1, 3, Pal.stairs("minecraft:spruce_stairs", Facing.WEST, false)); // 椅子
		b.set(9, 1, 4, Pal.stairs("minecraft:spruce_stairs", Facing.EAST, false));
		b.fill(13, 1, 1, 13, 2, 3, Pal.facing("minecraft:observer", Facing.WEST));
		b.fill(13, 1, 5, 13, 1, 7, "minecraft:barrel[facing=up,open=false]");
		b.set(4, 1, 1, "minecraft:bookshelf").set(5, 1, 1, "minecraft:bookshelf");
		// Ground-floor lanterns hang at y 3 on the x 4 and x 10 pillar lines.
		hangLights(b, 0, 4, 10);
		// 上階：最上階は寝台と収納箱、他の階は机と椅子
		for (int f = 1; f < floors; f++) {
			// The first room layer of storey f, one above its slab.
			int y = f * 4 + 1;
			// The loop only runs when floors is at least 2, so the second test always holds here
			// and the top storey is always the bunk room. With 4 floors, storeys 1 and 2 get desks
			// and storey 3 gets beds.
			boolean bunkRoom = f == floors - 1 && floors >= 2;
			if (bunkRoom) {
				b.set(9, y, 1, Pal.bed("green", Facing.NORTH, true)).set(9, y, 2, Pal.bed("green", Facing.NORTH, false));
				b.set(12, y, 1, Pal.bed("green", Facing.NORTH, true)).set(12, y, 2, Pal.bed("green", Facing.NORTH, false));
				b.set(10, y, 1, Pal.chest(Facing.SOUTH)); // 収納箱
				b.set(13, y, 1, Pal.chest(Facing.SOUTH));
			} else {
				// zx takes 6, 9 and 12, giving three desk and chair pairs along the north wall.
				for (int zx = 6; zx <= 12; zx += 3) {
					b.set(zx, y, 1, Pal.slab("minecraft:spruce_slab", "top")); // 机と椅子
					b.set(zx, y, 2, Pal.stairs("minecraft:spruce_stairs", Facing.SOUTH, false));
				}
			}
			b.fill(13, y, 4, 13, y + 1, 7, "minecraft:bookshelf"); // 東壁の本棚
			b.set(5, y, 7, "minecraft:barrel[facing=up,open=false]").set(6, y, 7, "minecraft:barrel[facing=up,open=false]");
			hangLights(b, f, 4, 10);
		}
		// 屋上：昇降口、アンテナ、避雷針、土嚢
		int roofTopY = roofY + 1;
		// The hatch is two concrete blocks topped by closed iron trapdoors; the roof slab under it
		// stays solid.
		b.set(10, roofTopY, 2, "minecraft:light_gray_concrete").set(11, roofTopY, 2, "minecraft:light_gray_concrete"); // 昇降口
		b.set(10, roofTopY + 1, 2, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
		b.set(11, roofTopY + 1, 2, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
		// The antenna is 4 + floors cells of iron bars, so it grows with the building, and the rod
		// above it lands on the builder's top layer.
		b.fill(12, roofTopY, 6, 12, roofTopY + 3 + floors, 6, "minecraft:iron_bars"); // アンテナ
		b.set(12, roofTopY + 4 + floors, 6, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		// A second rod stands on a concrete block and a quartz slab near the west end of the roof.
		b.set(3, roofTopY, 5, "minecraft:white_concrete");
		b.set(3, roofTopY + 1, 5, Pal.slab(MED_SLAB, "bottom"));
		b.set(3, roofTopY + 2, 5, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		b.fill(1, roofTopY, 1, 2, roofTopY, 1, "overgrown_vegetation:sandbags");
		return b;
	}

	/** 折返し階段。階ごとに z 方向へ 4 段登り、向きを交互に変える。最上段の先に手摺を置く。 */
	static void switchbackStairs(Builder b, int wx, int nz, int floors, String stair, String bar) {
		// One flight per gap between storeys, so floors − 1 flights. Each flight climbs 4 cells
		// over 4 z positions, which matches the 4-cell storey spacing used by hq, fieldLab and
		// annexLab.
		for (int s = 0; s < floors - 1; s++) {
			int baseY = s * 4;
			// Even flights climb toward +z in column wx, odd flights climb toward −z in column wx
			// + 1. Each flight therefore starts beside where the one below ended, and the flights
			// alternate direction.
			boolean southbound = (s & 1) == 0;
			int sx = southbound ? wx : wx + 1; // 奇数段は 1 列東にずらす
			for (int i = 0; i < 4; i++) {
				// With nz = 1, southbound steps sit at z 2, 3, 4, 5 and northbound steps at z 4,
				// 3, 2, 1. With 3 floors, the first flight goes from y 1 to y 4 in x 1 and the
				// second from y 5 to y 8 in x 2.
				int tz = southbound ? nz + 1 + i : nz + 3 - i;
				b.set(sx, baseY + 1 + i, tz, Pal.stairs(stair, southbound ? Facing.SOUTH : Facing.NORTH, false));
				// Two cells above each step are cleared for headroom. The upper one keeps its
				// block when it already holds this stair type, and is set to air otherwise.
				b.set(sx, baseY + 2 + i, tz, "minecraft:air"); // 頭上クリアランス
				b.set(sx, baseY + 3 + i, tz, b.get(sx, baseY + 3 + i, tz).startsWith(stair) ? b.get(sx, baseY + 3 + i, tz) : "minecraft:air");
			}
			// topY is the next storey's slab. Three slab cells over the flight are opened so the
			// player can climb through it; the last step itself sits in the slab row, just past
			// the opening.
			int topY = baseY + 4;
			if (southbound) {
				b.set(sx, topY, nz + 1, "minecraft:air").set(sx, topY, nz + 2, "minecraft:air").set(sx, topY, nz + 3, "minecraft:air");
				// The bar stands on the upper floor at the start end of the opening, guarding the
				// drop back down the flight.
				b.set(sx, topY + 1, nz + 1, bar); // 手摺
			} else {
				b.set(sx, topY, nz + 3, "minecraft:air").set(sx, topY, nz + 2, "minecraft:air").set(sx, topY, nz + 1, "minecraft:air");
				b.set(sx, topY + 1, nz + 3, bar);
			}
		}
	}

	/** 指定階の天井に z=4 の列でランタンを吊るす。 */
	static void hangLights(Builder b, int floor, int... xs) {
		// floor * 4 + 3 is the top room layer of a storey, just below the next slab; floor 1 gives
		// y 7, under the slab at y 8. Every lantern hangs in the z 4 row.
		int y = floor * 4 + 3;
		for (int x : xs) b.set(x, y, 4, "minecraft:lantern[hanging=true,waterlogged=false]");
	}

	/** テントの側壁と屋根を z0..z1 に並べる。 */
	static void tentVault(Builder b, int z0, int z1) {
		// Each z gets the same 7-wide cross-section: full blocks at x 0 and 6 on y 1,
		// inward-facing stairs on y 2, stairs at x 1 and 5 on y 3, and a flat slab ridge over x 2
		// to 4 on y 3. The Builder has to be at least 7 wide and 4 high.
		for (int z = z0; z <= z1; z++) {
			b.set(0, 1, z, TENT).set(6, 1, z, TENT);
			b.set(0, 2, z, Pal.stairs(TENT_STAIRS, Facing.EAST, false)).set(6, 2, z, Pal.stairs(TENT_STAIRS, Facing.WEST, false));
			b.set(1, 3, z, Pal.stairs(TENT_STAIRS, Facing.EAST, false)).set(5, 3, z, Pal.stairs(TENT_STAIRS, Facing.WEST, false));
			b.fill(2, 3, z, 4, 3, z, Pal.slab(TENT_SLAB, "top"));
		}
	}

	/** 室外機（コンクリート 2 個の上に鉄のトラップドア）。 */
	static void ecu(Builder b, int x, int z) {
		// The unit takes cells x and x + 1 in one row. Callers place it in the row just outside a
		// tent's south wall.
		b.fill(x, 1, z, x + 1, 1, z, "minecraft:light_gray_concrete");
		b.set(x, 2, z, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
		b.set(x + 1, 2, z, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
	}

	/** 宿営テント（7×5×11）。砂岩の壁と屋根、針葉樹板の床、寝台 6 台。 */
	static Builder barracksTent(Random rng) {
		// The builder is 11 deep, but the floor and the vault stop at z 9. Row z 10 lies outside
		// and holds the step, the trapdoor decoration and the outdoor unit.
		int w = 7, h = 4, d = 11;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		// 床と側壁・屋根
		b.fill(0, 0, 0, w - 1, 0, d - 2, "minecraft:spruce_planks");
		tentVault(b, 0, d - 2);
		// 両妻壁
		for (int z : new int[]{0, d - 2}) {
			b.fill(1, 1, z, 5, 2, z, TENT);
			b.fill(2, 3, z, 4, 3, z, TENT);
		}
		// The doorway is cut afterwards through the south end wall, in the middle column.
		b.set(3, 1, d - 2, "minecraft:air").set(3, 2, d - 2, "minecraft:air"); // 戸口
		b.set(2, 2, d - 1, Pal.trapdoor("minecraft:birch_trapdoor", Facing.SOUTH, true, true)); // 開いたトラップドアの飾り
		b.fill(2, 0, d - 1, 4, 0, d - 1, Pal.slab("minecraft:spruce_slab", "top")); // 戸口の踏み段
		// 寝台、樽とランタン、室外機
		for (int z = 1; z <= 7; z += 3) {
			b.set(1, 1, z, Pal.bed("green", Facing.NORTH, true)).set(1, 1, z + 1, Pal.bed("green", Facing.NORTH, false));
			b.set(5, 1, z, Pal.bed("green", Facing.NORTH, true)).set(5, 1, z + 1, Pal.bed("green", Facing.NORTH, false));
		}
		b.set(3, 1, 1, "minecraft:barrel[facing=up,open=false]").set(3, 2, 1, "minecraft:lantern[hanging=false,waterlogged=false]");
		// The outdoor unit fills x 5 and 6 of the outside row z 10.
		ecu(b, 5, d - 1);
		return b;
	}

	/** 大型宿営テント（15×6×11）。南面中央が出入口。 */
	static Builder barracksTentLarge(Random rng) {
		// This roof runs along x rather than z. The north slope covers z 0 to 2, the south slope z
		// 8 down to 6, and the ridge slabs z 3 to 5 at y 4. Rows 9 and 10 stay outside for the
		// porch and the step.
		int w = 15, h = 5, d = 11;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 3, "minecraft:spruce_planks");
		for (int x = 0; x < w; x++) {
			b.set(x, 1, 0, TENT).set(x, 1, d - 3, TENT);
			b.set(x, 2, 0, Pal.stairs(TENT_STAIRS, Facing.SOUTH, false)).set(x, 2, d - 3, Pal.stairs(TENT_STAIRS, Facing.NORTH, false));
			b.set(x, 3, 1, Pal.stairs(TENT_STAIRS, Facing.SOUTH, false)).set(x, 3, d - 4, Pal.stairs(TENT_STAIRS, Facing.NORTH, false));
			b.set(x, 4, 2, Pal.stairs(TENT_STAIRS, Facing.SOUTH, false)).set(x, 4, d - 5, Pal.stairs(TENT_STAIRS, Facing.NORTH, false));
			b.fill(x, 4, 3, x, 4, d - 6, Pal.slab(TENT_SLAB, "top")); // 峰
		}
		// The end walls at x 0 and x 14 fill the stepped profile between the two slopes.
		for (int x : new int[]{0, w - 1}) {
			b.fill(x, 1, 1, x, 2, d - 4, TENT);
			b.fill(x, 3, 2, x, 3, d - 5, TENT);
			b.fill(x, 4, 3, x, 4, d - 6, TENT);
		}
		// The door is cut at x 7 in the south wall, z 8. Walls at x 6 and x 8 in row 9, under a
		// slab roof over rows 8 and 9, form a small porch in front of it.
		b.set(7, 1, d - 3, "minecraft:air").set(7, 2, d - 3, "minecraft:air"); // 中央の戸口
		b.fill(6, 1, d - 2, 6, 2, d - 2, TENT);
		b.fill(8, 1, d - 2, 8, 2, d - 2, TENT);
		b.fill(6, 3, d - 3, 8, 3, d - 2, Pal.slab(TENT_SLAB, "bottom"));
		b.set(7, 0, d - 2, "minecraft:spruce_planks");
		b.set(7, 0, d - 1, Pal.slab("minecraft:spruce_slab", "top")); // 踏み段
		// 寝台列（北・南）と備品
		for (int x = 1; x <= w - 2; x += 2) {
			b.set(x, 1, 1, Pal.bed("green", Facing.NORTH, true)).set(x, 1, 2, Pal.bed("green", Facing.NORTH, false));
			if (x != 7) // 中央は通路
				b.set(x, 1, d - 4, Pal.bed("green", Facing.SOUTH, true)).set(x, 1, d - 5, Pal.bed("green", Facing.SOUTH, false));
		}
		b.set(1, 1, 4, "minecraft:barrel[facing=up,open=false]").set(1, 2, 4, "minecraft:lantern[hanging=false,waterlogged=false]");
		b.set(w - 2, 1, 4, "minecraft:barrel[facing=up,open=false]").set(w - 2, 2, 4, "minecraft:lantern[hanging=false,waterlogged=false]");
		// The two outdoor units stand on row z 9 at x 2–3 and x 11–12, on either side of the
		// porch.
		ecu(b, 2, d - 2);
		ecu(b, 11, d - 2);
		return b;
	}

	/** 物資テント（11×8×11）。南妻面が出入口。 */
	static Builder warehouseTent(Random rng) {
		int w = 11, h = 7, d = 11;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 1, "minecraft:gray_concrete"); // コンクリ床
		// 屋根（3 列ごとに安山岩の縞）
		for (int z = 0; z < d; z++) {
			String roofFull = (z % 3 == 2) ? "minecraft:polished_andesite" : TENT;
			String roofStair = (z % 3 == 2) ? "minecraft:polished_andesite_stairs" : TENT_STAIRS;
			String roofSlab = (z % 3 == 2) ? "minecraft:polished_andesite_slab" : TENT_SLAB;
			b.fill(0, 1, z, 0, 2, z, roofFull);
			b.fill(w - 1, 1, z, w - 1, 2, z, roofFull);
			b.set(0, 3, z, Pal.stairs(roofStair, Facing.EAST, false)).set(w - 1, 3, z, Pal.stairs(roofStair, Facing.WEST, false));
			b.set(1, 4, z, Pal.stairs(roofStair, Facing.EAST, false)).set(w - 2, 4, z, Pal.stairs(roofStair, Facing.WEST, false));
			b.set(2, 5, z, Pal.stairs(roofStair, Facing.EAST, false)).set(w - 3, 5, z, Pal.stairs(roofStair, Facing.WEST, false));
			b.fill(3, 6, z, w - 4, 6, z, Pal.slab(roofSlab, "bottom"));
		}
		// 妻面の砂岩壁
		for (int z : new int[]{0, d - 1}) {
			b.fill(1, 1, z, w - 2, 3, z, TENT);
			b.fill(2, 4, z, w - 3, 4, z, TENT);
			b.fill(3, 5, z, w - 4, 5, z, TENT);
		}
		b.fill(3, 1, d - 1, w - 4, 4, d - 1, "minecraft:air"); // 南妻の戸口
		b.fill(3, 5, d - 1, w - 4, 5, d - 1, TENT);
		// z takes 2 and 7, so pallets cover rows 2–3 and 7–8, three cells wide along each side
		// wall.
		for (int z = 2; z <= 7; z += 5) { // 荷台
			b.fill(1, 1, z, 3, 1, z + 1, Pal.slab("minecraft:spruce_slab", "bottom"));
			b.fill(w - 4, 1, z, w - 2, 1, z + 1, Pal.slab("minecraft:spruce_slab", "bottom"));
		}
		// 北壁沿いの木箱、樽、チェスト、除染器
		b.set(1, 1, 1, Pal.crate(Facing.EAST)).set(1, 2, 1, Pal.crate(Facing.EAST));
		b.set(2, 1, 1, Pal.crate(Facing.SOUTH));
		b.set(w - 2, 1, 1, "minecraft:barrel[facing=up,open=false]").set(w - 2, 2, 1, "minecraft:barrel[facing=up,open=false]").set(w - 3, 1, 1, "minecraft:barrel[facing=up,open=false]");
		b.set(3, 1, 1, Pal.chest(Facing.SOUTH)).set(w - 4, 1, 1, Pal.chest(Facing.SOUTH));
		b.set(5, 1, 1, Pal.decontaminator(Facing.SOUTH));
		// The lantern hangs at the centre of the tent, just under the ridge slab.
		b.set(5, h - 2, 5, "minecraft:lantern[hanging=true,waterlogged=false]").set(5, h - 1, 5, Pal.slab(TENT_SLAB, "bottom"));
		return b;
	}

	/** 倉庫（17×10×11）。南面に大戸口と通用口。 */
	static Builder warehouse(Random rng) {
		// The walls close off rows z 0 to 9; row z 10 outside holds the step slabs in front of the
		// main door.
		int w = 17, h = 9, d = 11;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 1, "minecraft:gray_concrete");
		// 外壁と柱
		b.ring(0, 1, 0, w - 1, 2, d - 2, "minecraft:gray_concrete");
		b.ring(0, 3, 0, w - 1, 5, d - 2, "minecraft:light_gray_concrete");
		for (int[] c : new int[][]{{0, 0}, {w - 1, 0}, {0, d - 2}, {w - 1, d - 2}, {8, 0}})
			b.fill(c[0], 1, c[1], c[0], 5, c[1], "overgrown_vegetation:reinforced_concrete");
		// High windows at y 4 sit at x 2, 5, 11 and 14 on the north face, skipping x 8 where a
		// pillar stands. The side walls get them at z 2, 5 and 8.
		for (int x = 2; x < w - 2; x += 3) if (x != 8) b.set(x, 4, 0, "minecraft:glass_pane"); // 高窓
		for (int z = 2; z < d - 2; z += 3) b.set(0, 4, z, "minecraft:glass_pane").set(w - 1, 4, z, "minecraft:glass_pane");
		// 切妻屋根
		String truss = "minecraft:smooth_stone_slab";
		// The gable roof climbs half a block per row using bottom and top slabs. From the north: z
		// 0 bottom at y 6, z 1 top at y 6, z 2 bottom at y 7, z 3 top at y 7, and the ridge at z 4
		// to 5 bottom at y 8. The south side mirrors this from z 9.
		for (int x = 0; x < w; x++) {
			b.set(x, 6, 0, Pal.slab(truss, "bottom")).set(x, 6, d - 2, Pal.slab(truss, "bottom"));
			b.set(x, 6, 1, Pal.slab(truss, "top")).set(x, 6, d - 3, Pal.slab(truss, "top"));
			b.set(x, 7, 2, Pal.slab(truss, "bottom")).set(x, 7, d - 4, Pal.slab(truss, "bottom"));
			b.set(x, 7, 3, Pal.slab(truss, "top")).set(x, 7, d - 5, Pal.slab(truss, "top"));
			b.set(x, 8, 4, Pal.slab(truss, "bottom")).set(x, 8, 5, Pal.slab(truss, "bottom"));
		}
		// These fill the triangle under the roof slabs at both ends, x 0 and x 16.
		for (int x : new int[]{0, w - 1}) { // 妻壁
			b.fill(x, 6, 2, x, 6, d - 4, "minecraft:light_gray_concrete");
			b.fill(x, 7, 4, x, 7, 5, "minecraft:light_gray_concrete");
		}
		// 大戸口と通用口（南）
		b.fill(6, 1, d - 2, 10, 4, d - 2, "minecraft:air");
		b.fill(6, 5, d - 2, 10, 5, d - 2, "minecraft:yellow_concrete");
		b.set(7, 5, d - 2, "minecraft:black_concrete").set(9, 5, d - 2, "minecraft:black_concrete");
		b.set(2, 1, d - 2, Pal.door(DOOR, Facing.NORTH, false, false)).set(2, 2, d - 2, Pal.door(DOOR, Facing.NORTH, true, false));
		b.fill(5, 0, d - 1, 11, 0, d - 1, Pal.slab(RC_SLAB, "top")); // 大戸の踏み段
		// 北壁の樽とチェストの列
		for (int x = 1; x < w - 1; x++) {
			if (x == 8) continue; // 中央は除染器
			b.set(x, 1, 1, "minecraft:barrel[facing=up,open=false]").set(x, 2, 1, (x % 2 == 0) ? "minecraft:barrel[facing=up,open=false]" : Pal.chest(Facing.SOUTH));
		}
		b.set(8, 1, 1, Pal.decontaminator(Facing.SOUTH));
		// 東西の壁沿いの木箱
		for (int z = 3; z <= 6; z++) {
			b.set(1, 1, z, Pal.crate(Facing.EAST)).set(w - 2, 1, z, Pal.crate(Facing.WEST));
			if (z % 2 == 1) b.set(1, 2, z, Pal.crate(Facing.EAST)).set(w - 2, 2, z, Pal.crate(Facing.WEST));
		}
		b.set(4, 5, 5, "minecraft:lantern[hanging=true,waterlogged=false]").set(12, 5, 5, "minecraft:lantern[hanging=true,waterlogged=false]");
		return b;
	}

	/** コンテナ置き場（可変サイズ）。長い軸に沿ってコンテナを格子状に並べ、ときどき 2 段積みにする。 */
	static Builder containerYard(int w, int d, Random rng) {
		Builder b = new Builder(w, 8, d);
		b.fill(0, 1, 0, w - 1, 7, d - 1, "minecraft:air");
		// 長い方の軸に沿って 7×3 の区画を格子状に置く
		boolean alongX = w >= d;
		int boxL = 7, boxW = 3; // コンテナの長さ／幅
		int len = alongX ? w : d, span = alongX ? d : w;
		// Each container takes boxL + 1 = 8 cells with its gap, and the last needs no gap, so n
		// containers need 8n − 1 cells. For len 20, (20 + 1) / 8 = 2 columns needing 15 cells,
		// centred by c0 = (20 − 15) / 2 = 2. For span 11, 12 / 4 = 3 rows needing 11 cells, with
		// r0 = 0.
		int cols = Math.max(1, (len + 1) / (boxL + 1));
		int rows = Math.max(1, (span + 1) / (boxW + 1));
		int c0 = (len - (cols * (boxL + 1) - 1)) / 2, r0 = (span - (rows * (boxW + 1) - 1)) / 2;
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				// Each slot makes its draws in a fixed order: a 1-in-6 chance to stay empty, a
				// 1-in-3 chance of a double stack, then one color per layer.
				if (rng.nextInt(6) == 0) continue; // ときどき空き区画
				int lc = c0 + c * (boxL + 1), sr = r0 + r * (boxW + 1);
				int stack = rng.nextInt(3) == 0 ? 2 : 1;
				for (int s = 0; s < stack; s++)
					containerBox(b, alongX, lc, sr, 1 + s * 3, CONTAINER_COLORS[rng.nextInt(CONTAINER_COLORS.length)]);
			}
		}
		return b;
	}

	/** コンテナ 1 個（7×3×3、両端は鉄ブロック）。alongX なら長さは x 沿い。 */
	static void containerBox(Builder b, boolean alongX, int l0, int s0, int bottomY, String color) {
		// ln runs along the container's length and sc across it; alongX decides which one maps to
		// x. The two end rings at ln = l0 and l0 + 6 are iron, and every column is three blocks
		// tall.
		for (int ln = l0; ln < l0 + 7; ln++)
			for (int sc = s0; sc < s0 + 3; sc++) {
				int x = alongX ? ln : sc, z = alongX ? sc : ln;
				boolean end = ln == l0 || ln == l0 + 6;
				b.fill(x, bottomY, z, x, bottomY + 2, z, end ? "minecraft:iron_block" : color);
			}
	}

	/** 単独のコンテナ（7×3、1～2 段）。 */
	static Builder container(Random rng) {
		// The height 1 + 3 * stack is 4 or 7, so the top layer of a double stack lands on the
		// builder's top row. The stack draw comes before the color draws.
		int stack = rng.nextInt(3) == 0 ? 2 : 1;
		Builder b = new Builder(7, 1 + 3 * stack, 3);
		for (int s = 0; s < stack; s++) containerBox(b, true, 0, 0, 1 + s * 3, CONTAINER_COLORS[rng.nextInt(CONTAINER_COLORS.length)]);
		return b;
	}

	/** 照明塔（3×8×3）。台座の上に鎖の柱と 3 方向の投光器。 */
	static Builder lightTower() {
		// A yellow base row across the middle, slabs at the two north corners, a chain post from y
		// 2 to 5, and a concrete head at y 6 with floodlights to the south, west and east. The
		// north side of the head stays bare.
		Builder b = new Builder(3, 8, 3);
		b.fill(0, 1, 0, 2, 7, 2, "minecraft:air");
		b.fill(0, 1, 1, 2, 1, 1, "minecraft:yellow_concrete"); // 台座
		b.set(0, 1, 0, Pal.slab("minecraft:smooth_stone_slab", "bottom")).set(2, 1, 0, Pal.slab("minecraft:smooth_stone_slab", "bottom"));
		b.fill(1, 2, 1, 1, 5, 1, "minecraft:chain[axis=y,waterlogged=false]"); // 柱
		b.set(1, 6, 1, "minecraft:light_gray_concrete");
		b.set(1, 6, 2, Pal.floodlight(Facing.SOUTH)).set(0, 6, 1, Pal.floodlight(Facing.WEST)).set(2, 6, 1, Pal.floodlight(Facing.EAST));
		b.set(1, 1, 2, "minecraft:barrel[facing=up,open=false]");
		return b;
	}

	/** 防壁（6×3×1）。 */
	static Builder barrier() {
		Builder b = new Builder(6, 3, 1);
		b.fill(0, 1, 0, 5, 2, 0, "overgrown_vegetation:reinforced_concrete_wall");
		return b;
	}

	/** 弾薬庫（最小 9×8×11）。土をかぶせたコンクリート壕。敷地が広いときは周囲をフェンスで囲う。 */
	static Builder ammoBunker(int w, int d, Random rng) {
		int bw = 9, bd = 11; // 壕本体の寸法
		// ox centres the bunker across a wider plot; with width 13, ox = (13 − 9) / 2 = 2. oz
		// comes out as 0 in both branches, so any extra depth lies south of the bunker.
		int ox = Math.max(0, (w - bw) / 2), oz = Math.max(0, d > bd ? 0 : 0);
		// The builder is never smaller than 9 × 11, even when the plot is.
		Builder b = new Builder(Math.max(w, bw), 8, Math.max(d, bd));
		b.fill(0, 1, 0, b.w - 1, 7, b.d - 1, "minecraft:air");
		// 床・壁・内部空間
		b.fill(ox + 1, 0, oz + 1, ox + bw - 2, 0, oz + bd - 2, "overgrown_vegetation:reinforced_concrete");
		b.fill(ox + 1, 1, oz + 1, ox + bw - 2, 3, oz + bd - 3, "overgrown_vegetation:reinforced_concrete");
		b.fill(ox + 2, 1, oz + 2, ox + bw - 3, 3, oz + bd - 3, "minecraft:air");
		// 天井
		b.fill(ox + 1, 4, oz + 1, ox + bw - 2, 4, oz + bd - 3, "overgrown_vegetation:reinforced_concrete");
		// Mound height per x column: 4 at the outer columns, 5 one in, 6 over the middle five. The
		// array has one entry per column of the 9-wide bunker.
		int[] roofH = {4, 5, 6, 6, 6, 6, 6, 5, 4}; // 土盛りの高さ（x ごと）
		for (int x = 0; x <= bw - 1; x++) {
			int h = roofH[x];
			for (int z = 0; z <= bd - 3; z++) {
				// The back row z 0 is one lower, so the mound slopes down at the rear.
				int base = z == 0 ? h - 1 : h;
				for (int y = 1; y < base; y++)
					if (b.get(ox + x, y, oz + z).equals("minecraft:air") || b.get(ox + x, y, oz + z).equals("")) {
						// Without this skip, the hollow room at x 2–6, z ≥ 2 and y ≤ 3, which is
						// air, would be filled with dirt.
						if (x >= 2 && x <= bw - 3 && z >= 2 && y <= 3) continue; // 内部空間は埋めない
						b.set(ox + x, y, oz + z, "minecraft:dirt");
					}
				// Grass goes on top whatever the cell held. At x 4 (height 6): in row z 0, dirt
				// fills y 1 to 4 and grass sits at y 5. In later rows only y 5 is still air, so it
				// becomes dirt, with grass at y 6.
				b.set(ox + x, base, oz + z, "minecraft:grass_block[snowy=false]"); // 草の被覆
			}
		}
		// 正面（南）の壁と扉
		b.fill(ox, 1, oz + bd - 2, ox + bw - 1, 4, oz + bd - 2, "overgrown_vegetation:reinforced_concrete");
		b.set(ox + 4, 1, oz + bd - 2, Pal.door(DOOR, Facing.NORTH, false, false));
		b.set(ox + 4, 2, oz + bd - 2, Pal.door(DOOR, Facing.NORTH, true, false));
		b.set(ox + 3, 3, oz + bd - 2, "minecraft:yellow_concrete").set(ox + 4, 3, oz + bd - 2, "minecraft:black_concrete").set(ox + 5, 3, oz + bd - 2, "minecraft:yellow_concrete");
		b.set(ox + 4, 5, oz + bd - 2, Pal.floodlight(Facing.SOUTH));
		// A concrete apron in front of the door, one row outside the wall.
		b.fill(ox + 1, 0, oz + bd - 1, ox + bw - 2, 0, oz + bd - 1, "minecraft:gray_concrete");
		// 北の両隅のアンテナ
		for (int i = 0; i < 2; i++) {
			int rx = ox + (i == 0 ? 0 : bw - 1);
			b.fill(rx, 3, oz, rx, 6, oz, "minecraft:iron_bars");
			b.set(rx, 7, oz, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		}
		// 内部の木箱
		for (int z = oz + 3; z <= oz + bd - 4; z++) {
			b.set(ox + 2, 1, z, Pal.crate(Facing.EAST)).set(ox + bw - 3, 1, z, Pal.crate(Facing.WEST));
			if (rng.nextBoolean()) b.set(ox + 2, 2, z, Pal.crate(Facing.EAST));
			if (rng.nextBoolean()) b.set(ox + bw - 3, 2, z, Pal.crate(Facing.WEST));
		}
		b.set(ox + 4, 3, oz + 5, "minecraft:lantern[hanging=true,waterlogged=false]");
		// 敷地が壕より広いときは外周をフェンスで囲い、南に門と四隅の照明柱を置く
		if (b.w > bw || b.d > bd) {
			int ix = b.w - 1, iz = b.d - 1;
			// fillFree puts the fence only into free edge cells, so mound, wall or apron cells
			// already on an edge stay.
			for (int x = 0; x <= ix; x++) {
				fillFree(b, x, 1, 0, x, 2, 0, "overgrown_vegetation:chain_link_fence"); // 北辺
				fillFree(b, x, 1, iz, x, 2, iz, "overgrown_vegetation:chain_link_fence"); // 南辺
			}
			for (int z = 0; z <= iz; z++) {
				fillFree(b, 0, 1, z, 0, 2, z, "overgrown_vegetation:chain_link_fence"); // 西辺
				fillFree(b, ix, 1, z, ix, 2, z, "overgrown_vegetation:chain_link_fence"); // 東辺
			}
			// The three gates are centred on b.w / 2. With width 13, mid = 6 and the gates cover x
			// 5 to 7, in line with the bunker door at ox + 4 = 6. The air above each gate removes
			// the fence's second layer.
			int mid = b.w / 2;
			for (int x = mid - 1; x <= mid + 1; x++) {
				b.set(x, 1, iz, Pal.fenceGate(GATE, Facing.SOUTH)).set(x, 2, iz, "minecraft:air");
			}
			// The corner posts replace the fence cells. Floodlights on the north corners face
			// south and those on the south corners face north, both into the compound.
			for (int[] e : new int[][]{{0, 0}, {ix, 0}, {0, iz}, {ix, iz}}) {
				b.fill(e[0], 1, e[1], e[0], 3, e[1], "overgrown_vegetation:reinforced_concrete_wall");
				b.set(e[0], 4, e[1], Pal.floodlight(e[1] == 0 ? Facing.SOUTH : Facing.NORTH));
			}
		}
		return b;
	}

	/** 整備工場（15×9×11）。北壁沿いに金床・炉・作業台、南面に大戸口。 */
	static Builder workshop(Random rng) {
		int w = 15, h = 8, d = 11;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 1, "minecraft:gray_concrete");
		// A two-tone wall: steel plate on y 1 to 2, light gray on y 3 to 6, closing rows z 0 to 9.
		// Row z 10 lies outside.
		b.ring(0, 1, 0, w - 1, 2, d - 2, "overgrown_vegetation:steel_plate");
		b.ring(0, 3, 0, w - 1, 6, d - 2, "minecraft:light_gray_concrete");
		for (int[] cCol : new int[][]{{0, 0}, {w - 1, 0}, {0, d - 2}, {w - 1, d - 2}, {7, 0}}) // 柱
			b.fill(cCol[0], 1, cCol[1], cCol[0], 6, cCol[1], "overgrown_vegetation:reinforced_concrete");
		b.fill(0, 7, 0, w - 1, 7, d - 2, "minecraft:gray_concrete"); // 屋根
		b.ring(0, 8, 0, w - 1, 8, d - 2, "overgrown_vegetation:reinforced_concrete_wall");
		// Skylights sit at x 3, 7 and 11, each covering z 3 to 6 in the roof layer.
		for (int x = 3; x < w - 2; x += 4) b.fill(x, 7, 3, x, 7, 6, "minecraft:glass"); // 天窓
		for (int z = 2; z < d - 2; z += 2) b.set(0, 5, z, "minecraft:glass_pane").set(w - 1, 5, z, "minecraft:glass_pane");
		// 南の大戸口と縞模様のまぐさ
		b.fill(4, 1, d - 2, 10, 5, d - 2, "minecraft:air");
		for (int gx = 4; gx <= 10; gx++) b.set(gx, 6, d - 2, gx % 2 == 0 ? "minecraft:yellow_concrete" : "minecraft:black_concrete");
		b.fill(4, 0, d - 1, 10, 0, d - 1, Pal.slab(RC_SLAB, "top"));
		b.set(2, 5, d - 1, "");
		// The two floodlights stand in the outside row at y 6, flanking the door.
		b.set(3, 6, d - 1, Pal.floodlight(Facing.SOUTH));
		b.set(11, 6, d - 1, Pal.floodlight(Facing.SOUTH));
		// 北壁沿いの作業設備
		b.set(2, 1, 1, Pal.facing("minecraft:anvil", Facing.EAST));
		b.set(3, 1, 1, "minecraft:smithing_table");
		b.set(4, 1, 1, "minecraft:crafting_table");
		b.set(6, 1, 1, Pal.facing("minecraft:blast_furnace", Facing.SOUTH));
		b.set(8, 1, 1, Pal.facing("minecraft:blast_furnace", Facing.SOUTH));
		b.set(10, 1, 1, "minecraft:grindstone[face=floor,facing=south]");
		b.set(11, 1, 1, "minecraft:crafting_table");
		b.set(12, 1, 1, Pal.facing("minecraft:anvil", Facing.EAST));
		b.fill(1, 1, 3, 1, 2, 7, "minecraft:barrel[facing=up,open=false]"); // 西壁の樽
		b.fill(13, 1, 3, 13, 1, 7, Pal.chest(Facing.WEST)); // 東壁のチェスト
		// 天井から吊るした鎖とフック
		b.fill(7, 4, 5, 7, 6, 5, "minecraft:chain[axis=y,waterlogged=false]");
		b.set(7, 3, 5, "minecraft:tripwire_hook[attached=false,facing=south,powered=false]");
		b.set(3, 6, 5, "minecraft:lantern[hanging=true,waterlogged=false]").set(11, 6, 5, "minecraft:lantern[hanging=true,waterlogged=false]");
		return b;
	}

	/** 車両庫（13×6×7）。柱と平屋根だけの吹きさらし。 */
	static Builder vehicleShed(Random rng) {
		int w = 13, h = 5, d = 7;
		Builder b = new Builder(w, h + 1, d);
		b.fill(0, 1, 0, w - 1, h, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 1, "overgrown_vegetation:asphalt");
		// Posts every 4 cells (x 0, 4, 8, 12) on both long sides carry the roof slab at y 4.
		for (int x = 0; x < w; x += 4) { // 支柱
			b.fill(x, 1, 0, x, 3, 0, "overgrown_vegetation:reinforced_concrete_wall");
			b.fill(x, 1, d - 1, x, 3, d - 1, "overgrown_vegetation:reinforced_concrete_wall");
		}
		b.fill(0, 4, 0, w - 1, 4, d - 1, Pal.slab("minecraft:smooth_stone_slab", "bottom")); // 屋根
		// The low north wall runs over x 1 to 11 and covers the posts at x 4 and 8, so the next
		// loop puts the posts back on that side.
		b.fill(1, 1, 0, w - 2, 2, 0, "minecraft:gray_concrete"); // 北の腰壁
		for (int x = 0; x < w; x += 4) {
			b.set(x, 1, 0, "overgrown_vegetation:reinforced_concrete_wall").set(x, 2, 0, "overgrown_vegetation:reinforced_concrete_wall").set(x, 3, 0, "overgrown_vegetation:reinforced_concrete_wall");
		}
		b.set(2, 1, 1, "minecraft:red_concrete").set(3, 1, 1, "minecraft:crafting_table");
		b.set(9, 1, 1, "minecraft:barrel[facing=up,open=false]").set(10, 1, 1, "minecraft:barrel[facing=up,open=false]").set(10, 2, 1, "minecraft:barrel[facing=up,open=false]");
		// x takes 2, 6 and 10, so the lines lie at x 4, 8 and 12, in line with the posts, from z 2
		// to the south edge.
		for (int x = 2; x < w; x += 4) // 駐車区画の白線
			b.fill(x + 2, 0, 2, x + 2, 0, d - 1, "minecraft:white_concrete");
		b.set(6, 3, 3, "minecraft:lantern[hanging=true,waterlogged=false]");
		return b;
	}

	/** 駐車場（可変サイズ）。舗装と白線、角に照明柱。 */
	static Builder parking(int w, int d, Random rng) {
		Builder b = new Builder(w, 5, d);
		b.fill(0, 1, 0, w - 1, 4, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, d - 1, "overgrown_vegetation:asphalt");
		// Lines every 3 cells from x 1 up to w − 2 run from z 1 to d / 2 − 1, but never shorter
		// than z 1. With depth 11 they cover z 1 to 4.
		for (int x = 1; x < w - 1; x += 3) b.fill(x, 0, 1, x, 0, Math.max(1, d / 2 - 1), "minecraft:white_concrete");
		b.fill(0, 1, 0, 0, 3, 0, "overgrown_vegetation:reinforced_concrete_wall"); // 照明柱
		b.set(0, 4, 0, Pal.floodlight(Facing.SOUTH));
		// A second light pole at the east corner only when the lot is more than 8 wide.
		if (w > 8) {
			b.fill(w - 1, 1, 0, w - 1, 3, 0, "overgrown_vegetation:reinforced_concrete_wall");
			b.set(w - 1, 4, 0, Pal.floodlight(Facing.SOUTH));
		}
		return b;
	}

	/** 見張り塔（5×15×5）。木造かコンクリート造。 */
	static Builder watchtower(boolean wood, Random rng) {
		Builder b = new Builder(5, 15, 5);
		// The tower is not mirrored, so its door faces south. One boolean draw decides whether a
		// spore purifier is fitted.
		tower(b, 0, 0, false, wood, rng.nextBoolean());
		return b;
	}

	/** 5×15×5 の櫓を置く。mirror で z を反転、wood で木造、purify で胞子浄化器を付ける。 */
	static void tower(Builder b, int ox, int oz, boolean mirror, boolean wood, boolean purify) {
		String frame = wood ? "minecraft:spruce_planks" : "overgrown_vegetation:reinforced_concrete", log = wood ? "minecraft:spruce_log[axis=y]" : "overgrown_vegetation:reinforced_concrete", stair = wood ? "minecraft:spruce_stairs" : "minecraft:stone_brick_stairs";
		String rail = wood ? "minecraft:spruce_fence" : "overgrown_vegetation:reinforced_concrete_wall", landing = wood ? Pal.slab("minecraft:spruce_slab", "bottom") : Pal.slab(RC_SLAB, "bottom");
		// mz maps local z k (0 to 4) to oz + k, or to oz + 4 − k when mirrored. mf flips the
		// facings with dx 0 (north and south), because only z is mirrored. Mirrored, the door goes
		// to mz(4) = oz and its NORTH facing becomes SOUTH.
		IntUnaryOperator mz = k -> oz + (mirror ? 4 - k : k);
		UnaryOperator<Facing> mf = (Facing f) -> (mirror && f.dx == 0) ? f.opposite() : f;
		// The tower clears its own 5 × 5 column up to y 14, so the host Builder needs at least 15
		// layers from oz and ox.
		b.fill(ox, 1, oz, ox + 4, 14, oz + 4, "minecraft:air"); // 枠内をクリア
		// 床と外壁
		b.fill(ox, 0, oz, ox + 4, 0, oz + 4, frame);
		b.ring(ox, 1, oz, ox + 4, 8, oz + 4, frame);
		// In wood the corner logs replace the wall corners and rise to y 9, into the lookout
		// floor.
		if (wood) { // 四隅の丸太柱
			for (int[] pc : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}})
				b.fill(ox + pc[0], 1, oz + pc[1], ox + pc[0], 9, oz + pc[1], "minecraft:spruce_log[axis=y]");
		}
		// 中央の柱
		b.fill(ox + 2, 1, mz.applyAsInt(2), ox + 2, 8, mz.applyAsInt(2), log);
		// 中央の柱を巡る階段
		int[][] sp = {{1, 3, 1}, {1, 2, 2}, {1, 1, 3}, {2, 1, 4}, {3, 1, 5}, {3, 2, 6}, {3, 3, 7}, {2, 3, 8}, {1, 3, 9}};
		Facing[] sf = {Facing.WEST, Facing.NORTH, Facing.NORTH, Facing.EAST, Facing.EAST, Facing.SOUTH, Facing.SOUTH, Facing.WEST, Facing.WEST};
		for (int i = 0; i < sp.length; i++)
			b.set(ox + sp[i][0], sp[i][2], mz.applyAsInt(sp[i][1]), Pal.stairs(stair, mf.apply(sf[i]), false));
		// 戸口
		b.set(ox + 2, 1, mz.applyAsInt(4), Pal.door(DOOR, mf.apply(Facing.NORTH), false, false));
		b.set(ox + 2, 2, mz.applyAsInt(4), Pal.door(DOOR, mf.apply(Facing.NORTH), true, false));
		// 鉄格子の窓
		b.set(ox + 2, 4, mz.applyAsInt(0), "minecraft:iron_bars").set(ox + 2, 7, mz.applyAsInt(0), "minecraft:iron_bars");
		b.set(ox, 5, mz.applyAsInt(2), "minecraft:iron_bars").set(ox + 4, 5, mz.applyAsInt(2), "minecraft:iron_bars");
		// 見張り台の床
		for (int a = 0; a <= 4; a++)
			for (int c = 0; c <= 4; c++)
				if (!wood || ((a % 4 != 0 || c % 4 != 0))) // 木造は四隅を丸太柱に残す
					b.set(ox + a, 9, oz + c, frame);
		b.set(ox + 1, 9, mz.applyAsInt(3), Pal.stairs(stair, mf.apply(Facing.WEST), false));
		// 上段への開口と階段
		b.set(ox + 3, 9, mz.applyAsInt(2), "minecraft:air").set(ox + 3, 9, mz.applyAsInt(3), "minecraft:air").set(ox + 2, 9, mz.applyAsInt(3), "minecraft:air");
		b.set(ox + 3, 10, mz.applyAsInt(2), "minecraft:iron_bars"); // 開口の手摺
		// Three more steps, from y 10 to 12, climb from the lookout to the top deck at y 13. That
		// deck gets a matching three-cell opening above them.
		b.set(ox + 1, 10, mz.applyAsInt(2), Pal.stairs(stair, mf.apply(Facing.NORTH), false));
		b.set(ox + 1, 11, mz.applyAsInt(1), Pal.stairs(stair, mf.apply(Facing.NORTH), false));
		b.set(ox + 2, 12, mz.applyAsInt(1), Pal.stairs(stair, mf.apply(Facing.EAST), false));
		// 四隅は柱、縁は土嚢
		for (int a = 0; a <= 4; a++)
			for (int c = 0; c <= 4; c++) {
				boolean edge = a == 0 || a == 4 || c == 0 || c == 4;
				boolean corner = (a == 0 || a == 4) && (c == 0 || c == 4);
				if (corner) b.fill(ox + a, 10, oz + c, ox + a, 12, oz + c, rail);
				else if (edge) b.set(ox + a, 10, oz + c, "overgrown_vegetation:sandbags");
			}
		b.fill(ox, 13, oz, ox + 4, 13, oz + 4, landing); // 上段の床
		b.set(ox + 1, 13, mz.applyAsInt(2), "minecraft:air").set(ox + 1, 13, mz.applyAsInt(1), "minecraft:air").set(ox + 2, 13, mz.applyAsInt(1), "minecraft:air");
		// The centre cell is the same when mirrored, so oz + 2 is used directly. The gun sits on
		// the top layer, y 14.
		b.set(ox + 2, 13, oz + 2, frame); // 銃座の台
		b.set(ox + 2, 14, oz + 2, Pal.gunTurret(mf.apply(Facing.NORTH))); // 銃座
		// The floodlight stands at y 11 on the mz(0) edge, above the sandbag row.
		b.set(ox + 2, 11, mz.applyAsInt(0), Pal.floodlight(mf.apply(Facing.NORTH))); // 投光器
		// 胞子浄化器
		if (purify) b.set(ox + 3, 10, mz.applyAsInt(1), Pal.sporePurifier(mf.apply(Facing.SOUTH)));
	}

	/** 関門（17×15×5）。両脇にコンクリートの櫓、間に門扉と上部の通路。 */
	static Builder gatehouse() {
		Builder b = new Builder(17, 15, 5);
		// Both towers are mirrored, so their doors open on the z 0 side. The two towers cover x
		// 0–4 and x 12–16 and leave x 5 to 11 for the gate.
		tower(b, 0, 0, true, false, false);   // 西の櫓
		tower(b, 12, 0, true, false, false);  // 東の櫓
		// Clearing y 1 to 5 opens the passage. The solid concrete at y 6–7 bridges the two towers
		// across the full depth, and the sandbag rows at y 8 line both edges of its top.
		b.fill(5, 1, 0, 11, 5, 4, "minecraft:air"); // 門の開口
		b.fill(5, 0, 0, 11, 0, 4, "overgrown_vegetation:asphalt");
		for (int x = 5; x <= 11; x++)
			b.fill(x, 6, 0, x, 7, 4, "overgrown_vegetation:reinforced_concrete"); // 門の上部
		b.fill(5, 8, 0, 11, 8, 0, "overgrown_vegetation:sandbags");
		b.fill(5, 8, 4, 11, 8, 4, "overgrown_vegetation:sandbags");
		// Gates run across the middle row z 2. The stripe along the south edge at y 5 alternates
		// by x parity, under the bridge.
		for (int x = 5; x <= 11; x++) { b.set(x, 1, 2, Pal.fenceGate(GATE, Facing.SOUTH)); b.set(x, 5, 4, x % 2 == 0 ? "minecraft:yellow_concrete" : "minecraft:black_concrete"); }
		// 旗と投光器
		b.set(8, 6, 4, Pal.wallBanner("green", Facing.SOUTH));
		b.set(6, 8, 2, Pal.floodlight(Facing.SOUTH)).set(10, 8, 2, Pal.floodlight(Facing.SOUTH));
		b.set(8, 4, 1, "minecraft:lantern[hanging=true,waterlogged=false]");
		return b;
	}

	/** 簡易関門（17×6×5）。両脇に番小屋、間にフェンスゲートと梁。 */
	static Builder fenceGatehouse() {
		Builder b = new Builder(17, 6, 5);
		b.fill(0, 1, 0, 16, 5, 4, "minecraft:air");
		booth(b, 0);
		booth(b, 12);
		b.fill(5, 0, 0, 11, 0, 4, "overgrown_vegetation:asphalt");
		for (int x = 5; x <= 11; x++) b.set(x, 1, 2, Pal.fenceGate(GATE, Facing.SOUTH));
		// The log beam at y 4 spans x 4 to 12, from the inner edge of one booth roof to the other,
		// replacing the roof cells at both ends.
		b.fill(4, 4, 2, 12, 4, 2, Pal.log("minecraft:spruce_log", "x")); // 門の梁
		b.set(8, 3, 2, "minecraft:lantern[hanging=true,waterlogged=false]");
		b.set(8, 4, 3, Pal.wallBanner("green", Facing.SOUTH));
		return b;
	}

	/** 番小屋（5×6×5）。板床、土嚢の壁、四隅の丸太柱、平屋根、投光器、チェストと樽。 */
	static void booth(Builder b, int ox) {
		// A booth covers x ox to ox + 4 and the fixed rows z 0 to 4. The corner logs at y 1–3
		// replace the sandbag corners, and the doorway on the north side sits at ox + 2.
		b.fill(ox, 0, 0, ox + 4, 0, 4, "minecraft:spruce_planks");
		b.ring(ox, 1, 0, ox + 4, 2, 4, "overgrown_vegetation:sandbags");
		b.set(ox + 2, 1, 0, "minecraft:air").set(ox + 2, 2, 0, "minecraft:air"); // 北の出入口
		for (int[] pc : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}})
			b.fill(ox + pc[0], 1, pc[1], ox + pc[0], 3, pc[1], "minecraft:spruce_log[axis=y]");
		b.fill(ox, 4, 0, ox + 4, 4, 4, "minecraft:spruce_planks"); // 平屋根
		b.set(ox + 2, 5, 3, Pal.floodlight(Facing.SOUTH));
		b.set(ox + 1, 1, 1, Pal.chest(Facing.SOUTH)).set(ox + 3, 1, 1, "minecraft:barrel[facing=up,open=false]");
	}

	/** 検問所（15×6×11）。互い違いの防壁、東に詰所、土嚢の陣地と照明柱。 */
	static Builder checkpoint() {
		Builder b = new Builder(15, 6, 11);
		b.fill(0, 1, 0, 14, 5, 10, "minecraft:air");
		// 互い違いの防壁
		b.fill(3, 1, 2, 7, 1, 2, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(7, 1, 5, 10, 1, 5, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(3, 1, 8, 7, 1, 8, "overgrown_vegetation:reinforced_concrete_wall");
		// 詰所
		b.fill(12, 0, 4, 14, 0, 6, "minecraft:smooth_stone");
		b.ring(12, 1, 4, 14, 2, 6, "overgrown_vegetation:reinforced_concrete");
		b.set(12, 1, 5, Pal.door(DOOR, Facing.EAST, false, false)).set(12, 2, 5, Pal.door(DOOR, Facing.EAST, true, false));
		b.set(13, 2, 4, "minecraft:glass_pane").set(13, 2, 6, "minecraft:glass_pane").set(14, 2, 5, "minecraft:glass_pane");
		b.fill(12, 3, 4, 14, 3, 6, Pal.slab(RC_SLAB, "bottom"));
		b.set(13, 1, 5, Pal.chest(Facing.WEST));
		// 南西の土嚢陣地
		b.fill(0, 1, 10, 2, 2, 10, "overgrown_vegetation:sandbags");
		b.fill(0, 1, 8, 0, 2, 9, "overgrown_vegetation:sandbags");
		b.fill(2, 1, 8, 2, 1, 9, "overgrown_vegetation:sandbags");
		// 照明柱
		b.fill(1, 1, 3, 1, 3, 3, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(1, 4, 3, Pal.floodlight(Facing.EAST));
		b.fill(13, 1, 9, 13, 3, 9, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(13, 4, 9, Pal.floodlight(Facing.WEST));
		return b;
	}

	/** 浄化マスト（5×14×5）。四隅の柱と梯子、頂部に胞子浄化器と投光器。 */
	static Builder purifierMast() {
		Builder b = new Builder(5, 14, 5);
		b.fill(0, 1, 0, 4, 13, 4, "minecraft:air");
		b.fill(0, 0, 0, 4, 0, 4, "overgrown_vegetation:reinforced_concrete");
		// Corner posts rise from y 1 to 10. The centre column at x 2, z 2 rises to y 11, with the
		// ladder on its south face.
		for (int[] pc : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}})
			b.fill(pc[0], 1, pc[1], pc[0], 10, pc[1], "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(2, 1, 2, 2, 11, 2, "overgrown_vegetation:reinforced_concrete"); // 中央の柱と梯子
		b.fill(2, 1, 3, 2, 11, 3, Pal.facing("minecraft:ladder", Facing.SOUTH));
		// Bar bands at y 4 and y 8 run along all four sides between the corner posts.
		for (int y : new int[]{4, 8}) { // 鉄格子の帯
			b.fill(1, y, 0, 3, y, 0, "minecraft:iron_bars");
			b.fill(1, y, 4, 3, y, 4, "minecraft:iron_bars");
			b.fill(0, y, 1, 0, y, 3, "minecraft:iron_bars");
			b.fill(4, y, 1, 4, y, 3, "minecraft:iron_bars");
		}
		// 頂部の足場
		b.fill(0, 11, 0, 4, 11, 4, "overgrown_vegetation:reinforced_concrete");
		// The deck fill covered the ladder's top cell, so the ladder is put back to reach through
		// the deck.
		b.set(2, 11, 3, Pal.facing("minecraft:ladder", Facing.SOUTH));
		b.ring(0, 12, 0, 4, 12, 4, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(2, 12, 2, Pal.sporePurifier(Facing.SOUTH));
		// The four floodlights stand on the top layer, y 13, one on each corner.
		b.set(0, 13, 0, Pal.floodlight(Facing.NORTH)).set(4, 13, 4, Pal.floodlight(Facing.SOUTH)).set(4, 13, 0, Pal.floodlight(Facing.EAST)).set(0, 13, 4, Pal.floodlight(Facing.WEST));
		return b;
	}

	/** 浄化塔（7×23×7）。中央の塔と梯子、2 段の回廊、頂部に胞子浄化器と投光器。 */
	static Builder purifierTower() {
		Builder b = new Builder(7, 23, 7);
		b.fill(0, 1, 0, 6, 22, 6, "minecraft:air");
		b.fill(0, 0, 0, 6, 0, 6, "overgrown_vegetation:reinforced_concrete");
		for (int[] pc : new int[][]{{0, 0}, {6, 0}, {0, 6}, {6, 6}})
			b.fill(pc[0], 1, pc[1], pc[0], 18, pc[1], "overgrown_vegetation:reinforced_concrete_wall");
		// A solid 3 × 3 core from y 1 to 18; the ladder runs up its south face at z 5 to y 19.
		b.fill(2, 1, 2, 4, 18, 4, "overgrown_vegetation:reinforced_concrete"); // 中央の塔
		b.fill(3, 1, 5, 3, 19, 5, Pal.facing("minecraft:ladder", Facing.SOUTH));
		for (int y : new int[]{6, 12}) { // 回廊（梯子の前は空ける）
			b.ring(0, y, 0, 6, y, 6, Pal.slab(RC_SLAB, "bottom"));
			b.set(3, y, 6, "minecraft:air");
		}
		b.set(3, 6, 5, Pal.facing("minecraft:ladder", Facing.SOUTH)).set(3, 12, 5, Pal.facing("minecraft:ladder", Facing.SOUTH));
		// Bar bands at y 9 close the north, west and east sides; the south side, where the ladder
		// is, stays open.
		b.fill(2, 9, 0, 4, 9, 0, "minecraft:iron_bars");
		b.fill(0, 9, 2, 0, 9, 4, "minecraft:iron_bars");
		b.fill(6, 9, 2, 6, 9, 4, "minecraft:iron_bars");
		// 頂部の足場
		b.fill(0, 19, 0, 6, 19, 6, "overgrown_vegetation:reinforced_concrete");
		// The top deck at y 19 covered the ladder cell, so the ladder is put back to pass through
		// it.
		b.set(3, 19, 5, Pal.facing("minecraft:ladder", Facing.SOUTH));
		b.ring(0, 20, 0, 6, 20, 6, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(3, 20, 3, Pal.sporePurifier(Facing.SOUTH));
		b.set(0, 21, 0, Pal.floodlight(Facing.NORTH)).set(6, 21, 6, Pal.floodlight(Facing.SOUTH)).set(6, 21, 0, Pal.floodlight(Facing.EAST)).set(0, 21, 6, Pal.floodlight(Facing.WEST));
		b.set(1, 20, 1, "minecraft:sea_lantern").set(5, 20, 5, "minecraft:sea_lantern");
		b.set(3, 22, 3, "minecraft:air");
		return b;
	}

	/** 医務テント（11×6×11）。白い羊毛の幕、南面に赤十字、両側に寝台 8 台。 */
	static Builder medicalTent() {
		// The tent body is 10 deep (z 0 to 9). The builder's last row z 10 holds the step slabs
		// outside the door.
		int w = 11, d = 11, depth = 10;
		Builder b = new Builder(w, 6, d);
		b.fill(0, 1, 0, w - 1, 5, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, depth - 1, "minecraft:light_gray_concrete");
		// 幕の側壁と屋根
		for (int z = 0; z < depth; z++) {
			b.fill(0, 1, z, 0, 2, z, WOOL).fill(w - 1, 1, z, w - 1, 2, z, WOOL);
			b.set(1, 3, z, WOOL).set(w - 2, 3, z, WOOL);
			b.set(2, 4, z, WOOL).set(w - 3, 4, z, WOOL);
			b.fill(3, 5, z, w - 4, 5, z, WOOL);
		}
		// 妻壁
		for (int z : new int[]{0, depth - 1}) {
			b.fill(1, 1, z, w - 2, 2, z, WOOL);
			b.fill(2, 3, z, w - 3, 3, z, WOOL);
			b.fill(3, 4, z, w - 4, 4, z, WOOL);
		}
		b.fill(4, 1, depth - 1, 6, 2, depth - 1, "minecraft:air"); // 南の戸口
		b.fill(4, 0, depth, 6, 0, depth, Pal.slab("minecraft:birch_slab", "top"));
		// 赤十字
		b.set(5, 3, depth - 1, RED_WOOL).set(4, 4, depth - 1, RED_WOOL).set(5, 4, depth - 1, RED_WOOL).set(6, 4, depth - 1, RED_WOOL).set(5, 5, depth - 1, RED_WOOL);
		// 寝台
		for (int z = 1; z <= 7; z += 2) {
			b.set(1, 1, z, Pal.bed("white", Facing.WEST, true)).set(2, 1, z, Pal.bed("white", Facing.WEST, false));
			b.set(w - 2, 1, z, Pal.bed("white", Facing.EAST, true)).set(w - 3, 1, z, Pal.bed("white", Facing.EAST, false));
		}
		// 醸造台・大釜・樽、中央の台、天井灯
		b.set(4, 1, 1, BREWING_STAND);
		b.set(5, 1, 1, WATER_CAULDRON_FULL);
		b.set(6, 1, 1, "minecraft:barrel[facing=up,open=false]").set(6, 2, 1, "minecraft:lantern[hanging=false,waterlogged=false]");
		b.set(5, 1, 4, Pal.slab(MED_SLAB, "top")).set(5, 1, 5, Pal.slab(MED_SLAB, "top"));
		// End rods at y 4, one layer under the top, above the aisle at z 2 and z 7.
		b.set(5, 4, 2, END_ROD_DOWN).set(5, 4, 7, END_ROD_DOWN);
		return b;
	}

	/** 野外研究所（25×22×19）。東西の 2 階建て棟と中央の 3 階建て棟、中央 1 階に温室。 */
	static Builder fieldLab() {
		int w = 25, d = 19;
		String pane = "minecraft:gray_stained_glass_pane";
		String barrel = "minecraft:barrel[facing=up,open=false]";
		String hanging = "minecraft:lantern[hanging=true,waterlogged=false]";
		String standing = "minecraft:lantern[hanging=false,waterlogged=false]";
		Builder b = new Builder(w, 22, d);
		b.fill(0, 1, 0, w - 1, 21, d - 1, "minecraft:air");
		// The foundation covers rows z 0 to 16; rows 17 and 18 hold the porch slabs.
		b.fill(0, 0, 0, w - 1, 0, 16, "overgrown_vegetation:reinforced_concrete");
		b.fill(1, 0, 1, w - 2, 0, 15, "minecraft:smooth_stone");
		b.fill(9, 0, 17, 15, 0, 18, Pal.slab("minecraft:smooth_stone_slab", "top"));
		// 東西の棟の外殻
		for (boolean west : new boolean[]{true, false}) {
			int x0 = west ? 0 : 17, x1 = west ? 7 : w - 1;
			int outer = west ? 0 : w - 1; // 外側の壁
			int px = west ? 4 : 20; // 北面・南面の中間柱
			Facing facing = west ? Facing.EAST : Facing.WEST;
			// The teal band at y 4 sits at the second-floor level.
			b.ring(x0, 1, 0, x1, 7, 16, "minecraft:light_gray_concrete");
			b.ring(x0, 4, 0, x1, 4, 16, TEAL);
			// Pillars rise to y 8, the roof: four along the outer wall at z 0, 6, 12 and 16, and
			// one at px on both the north and south faces.
			for (int[] c : new int[][]{{outer, 0}, {outer, 6}, {outer, 12}, {outer, 16}, {px, 0}, {px, 16}})
				b.fill(c[0], 1, c[1], c[0], 8, c[1], "overgrown_vegetation:reinforced_concrete");
			b.fill(x0 + 1, 4, 1, x1 - 1, 4, 15, "minecraft:smooth_stone"); // 2 階床
			b.fill(x0, 8, 0, x1, 8, 16, "minecraft:gray_concrete"); // 屋根
			b.ring(x0, 9, 0, x1, 9, 16, "overgrown_vegetation:reinforced_concrete_wall");
			// 窓
			for (int y : new int[]{2, 3, 6, 7}) {
				for (int z : new int[]{2, 3, 4, 13, 14, 15})
					b.set(outer, y, z, pane);
				// The north and south faces get windows in every column between the corners except
				// the pillar at px.
				for (int x = x0 + 1; x <= x1 - 1; x++)
					if (x != px) b.set(x, y, 0, pane).set(x, y, 16, pane);
			}
			// 外側の 3 枚扉
			for (int z = 8; z <= 10; z++) {
				b.set(outer, 1, z, Pal.door(LAB_DOOR, facing, false, z == 10));
				b.set(outer, 2, z, Pal.door(LAB_DOOR, facing, true, z == 10));
				b.set(outer, 3, z, pane).set(outer, 6, z, pane).set(outer, 7, z, pane);
			}
		}
		// 東西の棟の内装（西棟の配置を東棟へ鏡写し）
		for (boolean west : new boolean[]{true, false}) {
			// mx mirrors x across the builder: west uses k and east uses 24 − k, so mx(2) is 2 in
			// the west wing and 22 in the east. The lectern's facing string flips with the wing
			// for the same reason.
			IntUnaryOperator mx = k -> west ? k : w - 1 - k;
			b.set(mx.applyAsInt(2), 1, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH)).set(mx.applyAsInt(4), 1, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH));
			b.set(mx.applyAsInt(1), 1, 3, BREWING_STAND).set(mx.applyAsInt(1), 1, 4, WATER_CAULDRON_FULL).set(mx.applyAsInt(1), 1, 5, BREWING_STAND);
			b.fill(mx.applyAsInt(1), 1, 12, mx.applyAsInt(1), 1, 14, Pal.slab(MED_SLAB, "top"));
			b.set(mx.applyAsInt(1), 2, 12, BREWING_STAND).set(mx.applyAsInt(1), 2, 14, BREWING_STAND);
			b.fill(mx.applyAsInt(2), 1, 15, mx.applyAsInt(5), 1, 15, barrel);
			b.set(mx.applyAsInt(2), 2, 15, standing).set(mx.applyAsInt(5), 2, 15, standing);
			b.set(mx.applyAsInt(4), 3, 5, hanging).set(mx.applyAsInt(4), 3, 11, hanging);
			// 2 階：本棚・書見台・収納
			b.fill(mx.applyAsInt(1), 5, 2, mx.applyAsInt(1), 6, 5, "minecraft:bookshelf");
			b.fill(mx.applyAsInt(1), 5, 13, mx.applyAsInt(1), 6, 15, "minecraft:bookshelf");
			b.set(mx.applyAsInt(3), 5, 8, "minecraft:lectern[facing=" + (west ? "west" : "east") + ",has_book=false,powered=false]");
			b.set(mx.applyAsInt(5), 5, 1, Pal.chest(Facing.SOUTH)).set(mx.applyAsInt(6), 5, 1, barrel);
			b.fill(mx.applyAsInt(3), 5, 15, mx.applyAsInt(6), 5, 15, barrel);
			b.set(mx.applyAsInt(4), 7, 5, hanging).set(mx.applyAsInt(4), 7, 11, hanging);
		}
		// 中央棟の外殻
		b.ring(7, 1, 0, 17, 11, 16, "minecraft:light_gray_concrete");
		b.ring(7, 4, 0, 17, 4, 16, "overgrown_vegetation:reinforced_concrete");
		b.ring(7, 8, 0, 17, 8, 16, "overgrown_vegetation:reinforced_concrete");
		b.ring(7, 11, 0, 17, 11, 16, TEAL);
		for (int[] c : new int[][]{{7, 0}, {17, 0}, {7, 16}, {17, 16}, {12, 0}})
			b.fill(c[0], 1, c[1], c[0], 12, c[1], "overgrown_vegetation:reinforced_concrete");
		// The south middle pillar starts at y 4, leaving the ground floor at x 12 open for the
		// centre door.
		b.fill(12, 4, 16, 12, 12, 16, "overgrown_vegetation:reinforced_concrete");
		b.fill(8, 4, 1, 16, 4, 15, "minecraft:smooth_stone");
		b.fill(8, 8, 1, 16, 8, 15, "minecraft:smooth_stone");
		b.fill(7, 12, 0, 17, 12, 16, "minecraft:gray_concrete");
		b.fill(11, 12, 6, 13, 12, 10, "minecraft:glass"); // 天窓
		b.ring(7, 13, 0, 17, 13, 16, "overgrown_vegetation:reinforced_concrete_wall");
		// 南面の窓と正面の 3 枚扉
		for (int y : new int[]{1, 2, 3, 5, 6, 7, 9, 10})
			for (int x = 8; x <= 16; x++)
				if (x != 12 || y < 4) b.set(x, y, 16, pane);
		for (int x = 11; x <= 13; x++) {
			b.set(x, 1, 16, Pal.door(LAB_DOOR, Facing.NORTH, false, x == 13));
			b.set(x, 2, 16, Pal.door(LAB_DOOR, Facing.NORTH, true, x == 13));
		}
		// 北面と 3 階側面の窓
		for (int y : new int[]{2, 3, 6, 7, 9, 10})
			for (int x : new int[]{8, 9, 10, 11, 13, 14, 15, 16})
				b.set(x, y, 0, pane);
		for (int y : new int[]{9, 10})
			for (int z : new int[]{2, 3, 4, 5, 6, 10, 11, 12, 13, 14})
				b.set(7, y, z, pane).set(17, y, z, pane);
		// 東西の棟との通路
		for (int x : new int[]{7, 17}) {
			b.fill(x, 1, 8, x, 3, 10, "minecraft:air");
			b.fill(x, 5, 8, x, 7, 10, "minecraft:air");
		}
		// Three floors give two flights: x 8 climbs from y 1 to 4 over z 2 to 5, then x 9 from y 5
		// to 8 over z 4 to 1. These match the central floors at y 4 and y 8.
		switchbackStairs(b, 8, 1, 3, "minecraft:stone_brick_stairs", "minecraft:iron_bars");
		// 1 階：ガラス張りの温室、机、照明
		b.ring(10, 1, 4, 14, 3, 7, pane);
		b.fill(11, 1, 5, 13, 1, 6, "minecraft:moss_block");
		b.set(12, 2, 5, "minecraft:flowering_azalea").set(11, 2, 6, "minecraft:azalea").set(13, 2, 6, "minecraft:fern");
		b.set(12, 3, 6, "minecraft:spore_blossom");
		b.fill(14, 1, 13, 16, 1, 13, Pal.slab("minecraft:spruce_slab", "top"));
		b.set(15, 1, 12, Pal.stairs("minecraft:spruce_stairs", Facing.SOUTH, false));
		for (int[] l : new int[][]{{11, 2}, {15, 3}, {11, 13}, {15, 11}})
			b.set(l[0], 3, l[1], hanging);
		// 2 階：研究台・醸造台・大釜・収納
		b.set(11, 5, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH)).set(13, 5, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH)).set(15, 5, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH));
		b.fill(12, 5, 4, 12, 5, 6, Pal.slab(MED_SLAB, "top"));
		b.fill(12, 5, 12, 12, 5, 14, Pal.slab(MED_SLAB, "top"));
		b.set(12, 6, 5, BREWING_STAND).set(12, 6, 13, BREWING_STAND);
		b.set(16, 5, 4, WATER_CAULDRON_FULL).set(16, 5, 5, WATER_CAULDRON_FULL);
		b.fill(16, 5, 12, 16, 5, 14, barrel);
		b.set(16, 6, 12, standing);
		b.set(14, 5, 15, "minecraft:lectern[facing=south,has_book=false,powered=false]").set(10, 5, 15, "minecraft:cartography_table");
		for (int[] l : new int[][]{{11, 4}, {15, 4}, {11, 12}, {15, 12}})
			b.set(l[0], 7, l[1], hanging);
		// 3 階：書庫と机
		b.fill(11, 9, 1, 16, 10, 1, "minecraft:bookshelf");
		b.fill(13, 9, 5, 14, 9, 5, Pal.slab("minecraft:spruce_slab", "top"));
		b.set(13, 9, 6, Pal.stairs("minecraft:spruce_stairs", Facing.NORTH, false));
		b.set(11, 9, 13, "minecraft:cartography_table").set(12, 9, 13, "minecraft:cartography_table");
		b.set(16, 9, 15, "minecraft:lectern[facing=west,has_book=false,powered=false]");
		b.fill(16, 9, 11, 16, 10, 13, "minecraft:bookshelf");
		for (int[] l : new int[][]{{11, 4}, {15, 4}, {11, 14}, {15, 14}})
			b.set(l[0], 11, l[1], hanging);
		// 屋上：避雷針、アンテナ、昇降口、東西棟の室外機
		b.fill(9, 13, 13, 9, 14, 13, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(8, 15, 12, 10, 15, 14, Pal.slab(MED_SLAB, "bottom"));
		b.set(9, 16, 13, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		b.fill(15, 13, 3, 15, 19, 3, "minecraft:iron_bars");
		b.set(15, 20, 3, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		b.fill(14, 13, 9, 15, 13, 10, "minecraft:light_gray_concrete");
		b.set(14, 14, 9, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false)).set(15, 14, 9, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
		b.fill(2, 9, 6, 3, 9, 7, "minecraft:light_gray_concrete").fill(21, 9, 6, 22, 9, 7, "minecraft:light_gray_concrete");
		// 正面のポーチ
		b.fill(10, 4, 17, 14, 4, 18, Pal.slab(RC_SLAB, "top"));
		b.fill(10, 1, 18, 10, 3, 18, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(14, 1, 18, 14, 3, 18, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(12, 5, 18, Pal.floodlight(Facing.SOUTH));
		return b;
	}

	/** 研究別館（27×16×19）。2 階建て。1 階は実験台、2 階は机と書庫、屋上に採光パネル。 */
	static Builder annexLab() {
		int w = 27, d = 19;
		String pane = "minecraft:gray_stained_glass_pane";
		String barrel = "minecraft:barrel[facing=up,open=false]";
		String hanging = "minecraft:lantern[hanging=true,waterlogged=false]";
		Builder b = new Builder(w, 16, d);
		b.fill(0, 1, 0, w - 1, 15, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, 16, "overgrown_vegetation:reinforced_concrete");
		b.fill(1, 0, 1, w - 2, 0, 15, "minecraft:smooth_stone");
		b.fill(11, 0, 17, 15, 0, 18, Pal.slab("minecraft:smooth_stone_slab", "top"));
		// 外殻と柱
		b.ring(0, 1, 0, w - 1, 7, 16, "minecraft:light_gray_concrete");
		b.ring(0, 4, 0, w - 1, 4, 16, TEAL);
		// Pillars stand at x 0, 6, 13, 20 and 26 on the north face. The south face skips x 13,
		// where the entrance is.
		for (int x : new int[]{0, 6, 13, 20, w - 1}) {
			b.fill(x, 1, 0, x, 8, 0, "overgrown_vegetation:reinforced_concrete");
			if (x != 13) // 南面中央は玄関
				b.fill(x, 1, 16, x, 8, 16, "overgrown_vegetation:reinforced_concrete");
		}
		for (int z : new int[]{6, 12})
			b.fill(0, 1, z, 0, 8, z, "overgrown_vegetation:reinforced_concrete").fill(w - 1, 1, z, w - 1, 8, z, "overgrown_vegetation:reinforced_concrete");
		b.fill(1, 4, 1, w - 2, 4, 15, "minecraft:smooth_stone"); // 2 階床
		b.fill(0, 8, 0, w - 1, 8, 16, "minecraft:gray_concrete"); // 屋根
		b.ring(0, 9, 0, w - 1, 9, 16, "overgrown_vegetation:reinforced_concrete_wall");
		// 窓（1 階南面の玄関まわりは除く）
		for (int y : new int[]{2, 3, 6, 7}) {
			for (int x = 1; x < w - 1; x++) {
				if (x != 6 && x != 13 && x != 20) {
					b.set(x, y, 0, pane);
					if (y > 3 || x < 12 || x > 14) b.set(x, y, 16, pane);
				}
			}
			for (int z : new int[]{2, 3, 4, 13, 14, 15})
				b.set(0, y, z, pane).set(w - 1, y, z, pane);
		}
		// 玄関とポーチ
		for (int x = 12; x <= 14; x++) {
			b.set(x, 1, 16, Pal.door(LAB_DOOR, Facing.NORTH, false, x == 14)).set(x, 2, 16, Pal.door(LAB_DOOR, Facing.NORTH, true, x == 14));
			b.set(x, 3, 16, pane);
		}
		b.fill(11, 4, 17, 15, 4, 18, Pal.slab(RC_SLAB, "top"));
		b.fill(11, 1, 18, 11, 3, 18, "overgrown_vegetation:reinforced_concrete_wall").fill(15, 1, 18, 15, 3, 18, "overgrown_vegetation:reinforced_concrete_wall");
		// sideDoors puts a three-door entrance at z 8–10 in both side walls. The loop after it
		// adds second-storey panes above those doors.
		sideDoors(b, w, 8);
		for (int z = 8; z <= 10; z++)
			b.set(0, 6, z, pane).set(0, 7, z, pane).set(w - 1, 6, z, pane).set(w - 1, 7, z, pane);
		// Two floors give a single flight in column x 1, climbing from y 1 to 4 over z 2 to 5 to
		// the second floor.
		switchbackStairs(b, 1, 1, 2, "minecraft:stone_brick_stairs", "minecraft:iron_bars");
		// 1 階：実験台と研究台
		b.fill(4, 1, 1, 11, 1, 1, Pal.slab(MED_SLAB, "top"));
		b.fill(15, 1, 1, 23, 1, 1, Pal.slab(MED_SLAB, "top"));
		b.set(12, 1, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH)).set(14, 1, 1, Pal.facing(RESEARCH_TABLE, Facing.SOUTH));
		for (int x : new int[]{5, 9, 17, 21})
			b.set(x, 2, 1, BREWING_STAND);
		b.fill(6, 1, 4, 20, 1, 4, Pal.slab(MED_SLAB, "top"));
		b.set(8, 2, 4, BREWING_STAND).set(13, 2, 4, "minecraft:lantern[hanging=false,waterlogged=false]").set(18, 2, 4, BREWING_STAND);
		b.fill(6, 1, 13, 20, 1, 13, Pal.slab(MED_SLAB, "top"));
		b.set(10, 2, 13, BREWING_STAND).set(16, 2, 13, BREWING_STAND);
		b.set(23, 1, 13, WATER_CAULDRON_FULL).set(24, 1, 13, WATER_CAULDRON_FULL);
		b.fill(2, 1, 15, 5, 1, 15, barrel).set(21, 1, 15, Pal.chest(Facing.NORTH)).fill(22, 1, 15, 24, 1, 15, barrel);
		b.set(2, 2, 15, "minecraft:lantern[hanging=false,waterlogged=false]");
		for (int x : new int[]{6, 13, 20})
			b.set(x, 3, 9, hanging);
		// 2 階：書庫と机
		b.fill(4, 5, 1, 23, 6, 1, "minecraft:bookshelf");
		for (int x : new int[]{6, 11, 16, 21}) {
			b.fill(x, 5, 4, x + 1, 5, 4, Pal.slab("minecraft:spruce_slab", "top"));
			b.set(x, 5, 5, Pal.stairs("minecraft:spruce_stairs", Facing.NORTH, false));
			b.fill(x, 5, 13, x + 1, 5, 13, Pal.slab("minecraft:spruce_slab", "top"));
			b.set(x, 5, 12, Pal.stairs("minecraft:spruce_stairs", Facing.SOUTH, false));
		}
		b.set(24, 5, 9, "minecraft:lectern[facing=west,has_book=false,powered=false]").set(13, 5, 15, "minecraft:cartography_table");
		for (int x : new int[]{6, 13, 20})
			b.set(x, 7, 9, hanging);
		// 屋上：採光パネル、昇降口、アンテナ
		for (int z : new int[]{3, 4, 6, 7, 10, 11, 13, 14}) {
			b.fill(3, 9, z, 10, 9, z, "minecraft:daylight_detector[inverted=false,power=0]");
			b.fill(16, 9, z, 23, 9, z, "minecraft:daylight_detector[inverted=false,power=0]");
		}
		// The hatch base covers x 12–14 and z 6–7, with trapdoors on x 12 and x 14.
		b.fill(12, 9, 6, 14, 9, 7, "minecraft:light_gray_concrete");
		b.set(12, 10, 6, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false)).set(14, 10, 6, Pal.trapdoor("minecraft:iron_trapdoor", Facing.NORTH, false, false));
		b.fill(13, 9, 12, 13, 13, 12, "minecraft:iron_bars");
		b.set(13, 14, 12, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		return b;
	}

	/** 試験棟（27×16×19）。吹き抜けの大空間、中央に試験装置、南面に大戸口。 */
	static Builder testHall() {
		int w = 27, d = 19;
		String stripeA = "minecraft:yellow_concrete";
		String stripeB = "minecraft:black_concrete";
		String pane = "minecraft:gray_stained_glass_pane";
		Builder b = new Builder(w, 16, d);
		b.fill(0, 1, 0, w - 1, 15, d - 1, "minecraft:air");
		b.fill(0, 0, 0, w - 1, 0, 16, "overgrown_vegetation:reinforced_concrete");
		b.fill(1, 0, 1, w - 2, 0, 15, "minecraft:smooth_stone");
		b.fill(8, 0, 17, 18, 0, 18, Pal.slab("minecraft:smooth_stone_slab", "top"));
		// 外殻と柱
		b.ring(0, 1, 0, w - 1, 11, 16, "minecraft:light_gray_concrete");
		b.ring(0, 1, 0, w - 1, 2, 16, "overgrown_vegetation:reinforced_concrete");
		b.ring(0, 11, 0, w - 1, 11, 16, TEAL);
		// Pillars rise to y 12 on both faces at x 0, 6, 20 and 26. x 13 gets one only on the north
		// face, because the south face holds the big door.
		for (int x : new int[]{0, 6, 20, w - 1})
			b.fill(x, 1, 0, x, 12, 0, "overgrown_vegetation:reinforced_concrete").fill(x, 1, 16, x, 12, 16, "overgrown_vegetation:reinforced_concrete");
		b.fill(13, 1, 0, 13, 12, 0, "overgrown_vegetation:reinforced_concrete");
		for (int z : new int[]{6, 12})
			b.fill(0, 1, z, 0, 12, z, "overgrown_vegetation:reinforced_concrete").fill(w - 1, 1, z, w - 1, 12, z, "overgrown_vegetation:reinforced_concrete");
		b.fill(0, 12, 0, w - 1, 12, 16, "minecraft:gray_concrete"); // 屋根
		b.ring(0, 13, 0, w - 1, 13, 16, "overgrown_vegetation:reinforced_concrete_wall");
		// Skylights fill rows z 5 and z 11 of the roof from x 4 to 22.
		for (int x = 4; x <= 22; x++) // 天窓
			b.set(x, 12, 5, "minecraft:glass").set(x, 12, 11, "minecraft:glass");
		// 高窓
		for (int y : new int[]{9, 10}) {
			for (int x = 1; x < w - 1; x++)
				if (x != 6 && x != 13 && x != 20) b.set(x, y, 0, pane).set(x, y, 16, pane);
			for (int z = 1; z < 16; z++)
				if (z != 6 && z != 12) b.set(0, y, z, pane).set(w - 1, y, z, pane);
		}
		// 南の大戸口と縞模様の枠
		b.fill(9, 1, 16, 17, 7, 16, "minecraft:air");
		for (int y = 1; y <= 8; y++)
			b.set(8, y, 16, (y & 1) == 0 ? stripeA : stripeB).set(18, y, 16, (y & 1) == 0 ? stripeA : stripeB);
		for (int x = 8; x <= 18; x++)
			b.set(x, 8, 16, (x & 1) == 0 ? stripeA : stripeB);
		sideDoors(b, w, 8);
		// 天井クレーンの軌道と吊り具
		b.fill(1, 10, 1, 1, 10, 15, stripeA).fill(w - 2, 10, 1, w - 2, 10, 15, stripeA);
		b.fill(1, 10, 4, w - 2, 10, 4, stripeA);
		b.fill(13, 7, 4, 13, 9, 4, "minecraft:chain[axis=y,waterlogged=false]");
		b.set(13, 6, 4, "minecraft:gray_concrete");
		// 中央の試験装置と床の区画線
		String light = "minecraft:light_gray_concrete";
		String dark = "minecraft:gray_concrete";
		// A yellow rectangle in the floor over x 8–18 and z 6–14 marks the test area around the
		// apparatus.
		for (int x = 8; x <= 18; x++)
			b.set(x, 0, 6, stripeA).set(x, 0, 14, stripeA);
		for (int z = 6; z <= 14; z++)
			b.set(8, 0, z, stripeA).set(18, 0, z, stripeA);
		// The apparatus: dark legs at x 11 and 15 from y 1 to 4 with feet at z 11, a dark bar at y
		// 5, and a light body over x 11–15, y 6–9, z 9–11. It has a glass window in its south face
		// at y 8, side arms at x 10 and 16, and a top layer at y 10 with a rod at y 11, just under
		// the roof.
		b.fill(11, 1, 10, 11, 4, 10, dark).fill(15, 1, 10, 15, 4, 10, dark);
		b.set(11, 1, 11, dark).set(15, 1, 11, dark);
		b.fill(11, 5, 10, 15, 5, 10, dark);
		b.fill(11, 6, 9, 15, 9, 11, light);
		b.fill(12, 8, 11, 14, 8, 11, "minecraft:light_blue_stained_glass");
		b.set(10, 9, 10, dark).set(16, 9, 10, dark);
		b.fill(10, 5, 10, 10, 8, 10, light).fill(16, 5, 10, 16, 8, 10, light);
		b.set(10, 4, 10, dark).set(16, 4, 10, dark);
		b.fill(12, 10, 9, 14, 10, 11, light);
		b.set(12, 10, 11, "minecraft:red_concrete").set(14, 10, 11, "minecraft:red_concrete");
		b.set(13, 11, 10, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		// 北壁沿いの作業設備と収納
		b.set(3, 1, 1, "minecraft:smithing_table").set(5, 1, 1, "minecraft:anvil[facing=north]").set(7, 1, 1, "minecraft:crafting_table").set(9, 1, 1, "minecraft:grindstone[face=floor,facing=north]");
		b.set(17, 1, 1, Pal.chest(Facing.SOUTH)).fill(18, 1, 1, 19, 1, 1, "minecraft:barrel[facing=up,open=false]").fill(21, 1, 1, 24, 1, 1, "minecraft:barrel[facing=up,open=false]");
		// 南東の観測室
		b.ring(20, 1, 12, 24, 3, 15, pane);
		b.fill(20, 1, 12, 20, 2, 12, "minecraft:air");
		b.set(22, 1, 14, Pal.facing(RESEARCH_TABLE, Facing.NORTH)).set(23, 1, 14, "minecraft:lectern[facing=north,has_book=false,powered=false]");
		b.fill(20, 4, 12, 24, 4, 15, Pal.slab(RC_SLAB, "bottom"));
		// 天井灯
		for (int x : new int[]{4, 10, 16, 22})
			for (int z : new int[]{3, 9, 14})
				b.set(x, 12, z, "minecraft:sea_lantern");
		// 屋上の室外機と避雷針
		b.fill(4, 13, 8, 6, 13, 9, "minecraft:light_gray_concrete").fill(20, 13, 8, 22, 13, 9, "minecraft:light_gray_concrete");
		b.fill(13, 13, 14, 13, 14, 14, "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(12, 15, 13, 14, 15, 15, Pal.slab(MED_SLAB, "bottom"));
		return b;
	}

	/** 東西の壁に z0..z0+2 の 3 枚扉と上のガラスを付ける。 */
	static void sideDoors(Builder b, int w, int z0) {
		// Both side walls get doors at y 1–2 over z0 to z0 + 2, with a pane above each at y 3.
		// Doors on the west wall face east and those on the east wall face west; the last door on
		// each side gets true as its fourth argument.
		for (int z = z0; z <= z0 + 2; z++) {
			b.set(0, 1, z, Pal.door(LAB_DOOR, Facing.EAST, false, z == z0 + 2)).set(0, 2, z, Pal.door(LAB_DOOR, Facing.EAST, true, z == z0 + 2));
			b.set(w - 1, 1, z, Pal.door(LAB_DOOR, Facing.WEST, false, z == z0 + 2)).set(w - 1, 2, z, Pal.door(LAB_DOOR, Facing.WEST, true, z == z0 + 2));
			b.set(0, 3, z, "minecraft:gray_stained_glass_pane").set(w - 1, 3, z, "minecraft:gray_stained_glass_pane");
		}
	}

	/** 渡り廊下（幅 5、長さ len）。床の高さを fromY から toY へ直線的に変え、1 段差ごとに階段を置く。 */
	static Builder walkwayBuilder(int len, int fromY, int toY) {
		int w = 5;
		// maxY is never below 0. The height maxY + 5 gives the highest floor, three air layers
		// above it, and a roof on the top layer.
		int maxY = Math.max(0, Math.max(fromY, toY));
		Builder b = new Builder(w, maxY + 5, len);
		int[] floorY = new int[len];
		for (int k = 0; k < len; k++)
			floorY[k] = Math.max(0, len == 1 ? fromY : fromY + (int) Math.round((double) (toY - fromY) * k / (len - 1)));
		for (int k = 0; k < len; k++) {
			int y = floorY[k];
			// Raised cells get solid concrete under the floor, down to the ground layer.
			if (y > 0) b.fill(0, 0, k, w - 1, y - 1, k, "overgrown_vegetation:reinforced_concrete"); // 土台
			b.fill(0, y, k, w - 1, y, k, "overgrown_vegetation:reinforced_concrete");
			// The floor is concrete across all five columns, then smooth stone over the middle
			// three, leaving concrete curbs at the edges.
			b.fill(1, y, k, w - 2, y, k, "minecraft:smooth_stone");
			b.fill(1, y + 1, k, w - 2, y + 3, k, "minecraft:air");
			// Posts stand at every fourth cell and at the last cell; the cells between get glass
			// walls. Length 9 puts posts at k 0, 4 and 8.
			boolean post = k % 4 == 0 || k == len - 1; // 4 マスごとと終端は柱
			b.fill(0, y + 1, k, 0, y + 3, k, post ? "overgrown_vegetation:reinforced_concrete" : "minecraft:gray_stained_glass_pane");
			b.fill(w - 1, y + 1, k, w - 1, y + 3, k, post ? "overgrown_vegetation:reinforced_concrete" : "minecraft:gray_stained_glass_pane");
			b.fill(0, y + 4, k, w - 1, y + 4, k, "minecraft:gray_concrete"); // 屋根
		}
		// For a rise of exactly one, the stair replaces the floor of cell k, facing south. For a
		// drop of one, it replaces the floor of cell k − 1, facing north. Either way the stair
		// sits on the higher of the two cells.
		for (int k = 1; k < len; k++) {
			if (floorY[k] == floorY[k - 1] + 1)
				b.fill(1, floorY[k], k, w - 2, floorY[k], k, Pal.stairs("minecraft:stone_brick_stairs", Facing.SOUTH, false));
			else if (floorY[k] == floorY[k - 1] - 1)
				b.fill(1, floorY[k - 1], k - 1, w - 2, floorY[k - 1], k - 1, Pal.stairs("minecraft:stone_brick_stairs", Facing.NORTH, false));
		}
		// Lanterns hang under the roof at k 2, 8, 14 and so on, while k < len − 2. Length 9 gets
		// one lantern, at k 2.
		for (int k = 2; k < len - 2; k += 6)
			b.set(2, floorY[k] + 3, k, "minecraft:lantern[hanging=true,waterlogged=false]");
		return b;
	}

	/** 高さ fromY から toY へつなぐ渡り廊下の図面を、Plot の向きへ回して返す。 */
	public static Blueprint walkway(Plot plot, int fromY, int toY) {
		// The plot depth becomes the corridor length. The Builder then goes through the same
		// resolve-and-rotate steps as build, so the two entry points produce blueprints in the
		// same frame.
		Builder b = walkwayBuilder(plot.depth(), fromY, toY);
		Connections.resolveAll(b);
		return b.build().rotated(plot.facing().turnsFromSouth());
	}

	/** 観測所（11×23×11）。梯子で登る観測室付きの塔と、麓の計測小屋。 */
	static Builder observationPost() {
		int w = 11, d = 11;
		String pane = "minecraft:gray_stained_glass_pane";
		String rod = "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]";
		Builder b = new Builder(w, 23, d);
		b.fill(0, 1, 0, w - 1, 22, d - 1, "minecraft:air");
		// 塔の脚と梯子
		b.fill(3, 0, 1, 7, 0, 5, "overgrown_vegetation:reinforced_concrete");
		for (int[] pc : new int[][]{{3, 1}, {7, 1}, {3, 5}, {7, 5}})
			b.fill(pc[0], 1, pc[1], pc[0], 13, pc[1], "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(5, 1, 3, 5, 14, 3, "overgrown_vegetation:reinforced_concrete");
		b.fill(5, 1, 4, 5, 14, 4, Pal.facing("minecraft:ladder", Facing.SOUTH));
		for (int y : new int[]{5, 10}) { // 鉄格子の帯
			b.fill(4, y, 1, 6, y, 1, "minecraft:iron_bars");
			b.fill(4, y, 5, 6, y, 5, "minecraft:iron_bars");
			b.fill(3, y, 2, 3, y, 4, "minecraft:iron_bars");
			b.fill(7, y, 2, 7, y, 4, "minecraft:iron_bars");
		}
		// 観測室
		b.fill(2, 14, 0, 8, 14, 6, "overgrown_vegetation:reinforced_concrete");
		b.set(5, 14, 4, Pal.facing("minecraft:ladder", Facing.SOUTH));
		// The room walls are a glass ring on y 15–17 with concrete corner columns, under a
		// concrete roof at y 18.
		b.ring(2, 15, 0, 8, 17, 6, pane);
		for (int[] pc : new int[][]{{2, 0}, {8, 0}, {2, 6}, {8, 6}})
			b.fill(pc[0], 15, pc[1], pc[0], 17, pc[1], "overgrown_vegetation:reinforced_concrete");
		b.fill(2, 18, 0, 8, 18, 6, "overgrown_vegetation:reinforced_concrete");
		b.set(3, 15, 1, "minecraft:cartography_table").set(7, 15, 1, "minecraft:lectern[facing=south,has_book=false,powered=false]");
		b.set(3, 15, 5, "minecraft:barrel[facing=up,open=false]").set(3, 16, 5, "minecraft:lantern[hanging=false,waterlogged=false]");
		// 屋上のドーム
		for (int y : new int[]{19, 20}) {
			b.fill(3, y, 2, 7, y, 4, "minecraft:white_concrete");
			b.fill(4, y, 1, 6, y, 5, "minecraft:white_concrete");
		}
		b.fill(4, 21, 2, 6, 21, 4, "minecraft:white_concrete");
		b.set(5, 22, 3, rod);
		// アンテナ
		b.set(10, 0, 2, "overgrown_vegetation:reinforced_concrete");
		b.fill(10, 1, 2, 10, 15, 2, "minecraft:iron_bars");
		b.set(10, 16, 2, rod);
		// 麓の計測小屋
		b.fill(0, 0, 7, 6, 0, 10, "minecraft:light_gray_concrete");
		b.ring(0, 1, 7, 6, 3, 10, OLIVE);
		b.fill(0, 4, 7, 6, 4, 10, Pal.slab(RC_SLAB, "bottom"));
		b.set(3, 1, 10, Pal.door(DOOR, Facing.NORTH, false, false));
		b.set(3, 2, 10, Pal.door(DOOR, Facing.NORTH, true, false));
		b.set(1, 2, 10, pane).set(5, 2, 10, pane).set(0, 2, 8, pane).set(6, 2, 9, pane);
		b.set(1, 1, 8, "overgrown_vegetation:spore_alarm");
		b.set(2, 1, 8, "overgrown_vegetation:phase_recorder[facing=south]");
		b.set(4, 1, 8, "minecraft:cartography_table");
		b.set(5, 1, 8, "minecraft:barrel[facing=up,open=false]").set(5, 2, 8, "minecraft:lantern[hanging=false,waterlogged=false]");
		b.set(3, 5, 10, Pal.floodlight(Facing.SOUTH));
		// 小屋横の発電機
		b.fill(8, 1, 8, 9, 2, 9, OLIVE);
		b.set(10, 1, 8, "minecraft:iron_block").set(10, 1, 9, "minecraft:barrel[facing=up,open=false]").set(9, 3, 8, rod);
		return b;
	}

	/** ヘリポート（11×5×11）。黄色の枠と白い H 字、縁にシーランタン。 */
	static Builder helipad() {
		Builder b = new Builder(11, 5, 11);
		b.fill(0, 1, 0, 10, 4, 10, "minecraft:air");
		b.fill(0, 0, 0, 10, 0, 10, "minecraft:gray_concrete");
		// The yellow ring replaces the gray perimeter cells of the pad. The H strokes are x 3 and
		// x 7 over z 3–7, joined by a bar at z 5.
		b.ring(0, 0, 0, 10, 0, 10, "minecraft:yellow_concrete"); // 着陸枠
		b.fill(3, 0, 3, 3, 0, 7, "minecraft:white_concrete").fill(7, 0, 3, 7, 0, 7, "minecraft:white_concrete").fill(3, 0, 5, 7, 0, 5, "minecraft:white_concrete"); // H 字
		// Eight sea lanterns replace ring cells: the four corners and the midpoint of each edge.
		for (int[] q : new int[][]{{0, 0}, {10, 0}, {0, 10}, {10, 10}, {5, 0}, {5, 10}, {0, 5}, {10, 5}}) b.set(q[0], 0, q[1], "minecraft:sea_lantern");
		return b;
	}

	/** 旗竿（3×11×3）。台座、竿、避雷針、緑の旗。 */
	static Builder flagpole() {
		Builder b = new Builder(3, 11, 3);
		b.fill(0, 1, 0, 2, 10, 2, "minecraft:air");
		b.fill(0, 0, 0, 2, 0, 2, "overgrown_vegetation:reinforced_concrete");
		// The pole rises from y 1 to 9 under the rod on the top layer. The banner hangs on its
		// south side at y 9.
		b.fill(1, 1, 1, 1, 9, 1, "overgrown_vegetation:reinforced_concrete_wall");
		b.set(1, 10, 1, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		b.set(1, 9, 2, Pal.wallBanner("green", Facing.SOUTH)); // 旗
		return b;
	}

	/** 退避壕（5×5×3）。南面が開いたコンクリートの箱、屋根に土嚢、中にベンチ。 */
	static Builder shelter() {
		Builder b = new Builder(5, 5, 3);
		b.fill(0, 1, 0, 4, 4, 2, "minecraft:air");
		b.fill(0, 0, 0, 4, 0, 2, "overgrown_vegetation:reinforced_concrete");
		// A back wall at z 0, side walls at x 0 and 4, and a roof at y 3. Between the side walls
		// the south row z 2 stays open, and the sandbags take the top layer, y 4.
		b.fill(0, 1, 0, 4, 2, 0, "overgrown_vegetation:reinforced_concrete");
		b.fill(0, 1, 0, 0, 2, 2, "overgrown_vegetation:reinforced_concrete").fill(4, 1, 0, 4, 2, 2, "overgrown_vegetation:reinforced_concrete");
		b.fill(0, 3, 0, 4, 3, 2, "overgrown_vegetation:reinforced_concrete");
		b.fill(0, 4, 0, 4, 4, 2, "overgrown_vegetation:sandbags"); // 屋根の土嚢
		b.fill(1, 1, 1, 3, 1, 1, Pal.slab("minecraft:spruce_slab", "bottom")); // ベンチ
		return b;
	}

	/** 発電機（5×4×3）。本体、排気筒、燃料樽。 */
	static Builder generator() {
		Builder b = new Builder(5, 4, 3);
		b.fill(0, 1, 0, 4, 3, 2, "minecraft:air");
		b.fill(0, 0, 0, 4, 0, 2, "minecraft:gray_concrete");
		// The body covers x 0–3 and z 0–1 at y 1–2, with its west end replaced by iron. The rod on
		// top at x 2 is the exhaust, and the barrels stand in column x 4.
		b.fill(0, 1, 0, 3, 2, 1, OLIVE); // 本体
		b.fill(0, 1, 0, 0, 2, 1, "minecraft:iron_block");
		b.set(2, 3, 0, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]"); // 排気筒
		b.set(4, 1, 0, "minecraft:barrel[facing=up,open=false]").set(4, 1, 1, "minecraft:barrel[facing=up,open=false]"); // 燃料樽
		b.set(1, 1, 2, "minecraft:yellow_concrete");
		return b;
	}

	/** 給水塔（5×9×5）。4 本脚の上に白いタンク、中央に鎖の配管。 */
	static Builder waterTank() {
		Builder b = new Builder(5, 9, 5);
		b.fill(0, 1, 0, 4, 8, 4, "minecraft:air");
		// The legs start at y 0, so they replace the ground layer at the four corners.
		for (int[] pc : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}}) b.fill(pc[0], 0, pc[1], pc[0], 3, pc[1], "overgrown_vegetation:reinforced_concrete_wall");
		b.fill(2, 1, 2, 2, 3, 2, "minecraft:chain[axis=y,waterlogged=false]"); // 配管
		// The tank is a 5 × 5 block on y 4–6; its four corner columns are cleared next, rounding
		// its shape.
		b.fill(0, 4, 0, 4, 6, 4, "minecraft:white_concrete"); // タンク（角を落とす）
		for (int[] pc : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}}) b.fill(pc[0], 4, pc[1], pc[0], 6, pc[1], "minecraft:air");
		b.fill(1, 7, 1, 3, 7, 3, Pal.slab("minecraft:smooth_quartz_slab", "bottom"));
		b.set(2, 8, 2, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
		return b;
	}

	/** 仮設トイレ（5×4×2）。青い個室 3 つ、扉は開いたトラップドア。 */
	static Builder latrine() {
		Builder b = new Builder(5, 4, 2);
		b.fill(0, 1, 0, 4, 3, 1, "minecraft:air");
		// x takes 0, 2 and 4, giving three units, each a two-high terracotta column at z 0 with a
		// slab roof at y 3 and an open trapdoor in front at z 1.
		for (int x = 0; x <= 4; x += 2) {
			b.fill(x, 1, 0, x, 2, 0, "minecraft:blue_terracotta");
			b.set(x, 3, 0, Pal.slab("minecraft:smooth_quartz_slab", "bottom"));
			b.set(x, 1, 1, Pal.trapdoor("minecraft:spruce_trapdoor", Facing.SOUTH, false, true));
		}
		return b;
	}

	/**
	 * Every member is static, and this private constructor keeps the class from being
	 * instantiated.
	 */
	private Blueprints() {}
}
