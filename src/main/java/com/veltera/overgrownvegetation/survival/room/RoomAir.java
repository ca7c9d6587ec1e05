/*
 * Wraps RoomScan results, RoomCache lookups and the per-level RoomDirt grid to give concentration
 * factors, dirt percentages, contamination and description text. Writes go through
 * RoomDirt.get(level).add with an anchor cell taken from the scan. Reads use RoomDirt.peek and
 * treat a null or empty grid as no dirt.
 */
package com.veltera.overgrownvegetation.survival.room;

import com.veltera.overgrownvegetation.data.DirtSpec;
import com.veltera.overgrownvegetation.data.SporeFieldTable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * 部屋の空気と汚れの窓口。
 * <ul>
 *   <li>{@link #factor} — 部屋の中での濃さの倍率。</li>
 *   <li>{@link #extraPercent} — この部屋の汚れの濃さ。</li>
 *   <li>{@link #contaminateFrom} — プレイヤーのいる部屋へ汚れを足す。</li>
 *   <li>{@link #contaminate} — 部屋へ汚れをそのまま積む。</li>
 * </ul>
 */
public final class RoomAir {

    private RoomAir() {}

    /** 濃さ係数。部屋では roomFactor、それ以外では 1.0。 */
    public static double factor(RoomScan scan, SporeFieldTable table) {
        // A null scan, or one that is not a room, keeps the factor neutral at 1.0.
        return scan != null && scan.isRoom() ? table.roomFactor() : 1.0;
    }

    /** 外とつながっていて、built() が正の探索結果か。 */
    public static boolean leakyBuilding(RoomScan scan) {
        // Requires status OPEN, so closed rooms never count here however large built() is.
        return scan != null && scan.status() == RoomScan.Status.OPEN && scan.built() > 0;
    }

    /** floorFor(2) 以上なら 1 秒あたりの染み出し量、未満なら 0。 */
    public static double seepPerSecond(double floor, SporeFieldTable table) {
        // The threshold is the table's floor for level 2; any floor below it gives no seepage.
        return floor >= table.floorFor(2) ? table.room().seepPerSecond() : 0.0;
    }

    /** 部屋の中でだけ非 0。 */
    public static double extraPercent(ServerLevel level, RoomScan scan) {
        if (scan == null || !scan.isRoom()) {
            return 0.0;
        }
        // Reads go through peek, and a null or empty grid returns 0 without calling percentIn.
        RoomDirt grid = RoomDirt.peek(level);
        return grid == null || grid.isEmpty() ? 0.0 : grid.percentIn(scan);
    }

    /** pos の近く（半径 1）に汚れがあるか。 */
    public static boolean dirtNear(ServerLevel level, BlockPos pos) {
        RoomDirt grid = RoomDirt.peek(level);
        return grid != null && grid.anyNear(pos, 1);
    }

    /**
     * 点数を部屋の容積で割った量に変換して、プレイヤーのいる部屋の汚れ層へ入れる。
     * 部屋の外では何もしない。
     */
    public static void contaminateFrom(ServerLevel level, Player player, double points, double scale) {
        if (points <= 0.0 || scale <= 0.0) {
            return;
        }
        BlockPos pos = player.m_20183_();
        RoomScan scan = RoomCache.roomAt(level, pos);
        if (scan == null) {
            return;
        }
        DirtSpec spec = RoomDirt.spec();
        // The amount scales inversely with room volume relative to the reference volume; with
        // roomRefVolume 100 and a 50-cell room it is twice points * roomPerPoint * scale, and
        // max(1, …) keeps a zero volume from dividing by zero.
        double say = points * spec.roomPerPoint() * scale
                * spec.roomRefVolume() / Math.max(1, scan.volume());
        // The player's own cell anchors the dirt when the scan contains it; otherwise the scan's
        // start cell is used.
        long attach = scan.cells().contains(pos.m_121878_()) ? pos.m_121878_() : scan.start().m_121878_();
        RoomDirt.get(level).add(scan, attach, say);
    }

    /** 量 say を部屋へ積む。 */
    public static void contaminate(ServerLevel level, RoomScan scan, double say) {
        if (scan == null || !scan.isRoom()) {
            return;
        }
        // Unlike contaminateFrom, say is not scaled by volume; it goes in as given, anchored at
        // the start cell.
        RoomDirt.get(level).add(scan, scan.start().m_121878_(), say);
    }

    /** pos の部屋の汚れを表す文面。 */
    public static String describe(ServerLevel level, BlockPos pos) {
        RoomScan scan = RoomCache.roomAt(level, pos);
        if (scan == null) {
            return "閉じた部屋の外";
        }
        double percent = extraPercent(level, scan);
        // %.2f%% prints two decimals and a literal percent sign; the suffix appears only when
        // RoomDirt.ventCovers holds at pos.
        return String.format("部屋 %d マスの汚れ %.2f%%%s",
                scan.volume(), percent, RoomDirt.ventCovers(level, pos) ? "(換気機の範囲 = 速く抜ける)" : "");
    }
}
