/*
 * Registers the ov wall command tree and turns each subcommand into a call on CreepingWalls,
 * reporting the result back to the command source. The start subcommand first runs a breadth-first
 * search through open cells from the caller's position to find the cell farthest away along cave
 * paths, then starts a wall there. The at subcommand starts one at a given position with no
 * search. The status subcommand reads counters from each CreepingWall and the shared statics of
 * CreepingWalls and formats them as chat lines. farCell is package-visible and is also used by
 * CreepingWallNatural.
 */
package com.veltera.overgrownvegetation.wall;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov wall ...} の動作確認コマンド(権限レベル 2)。
 *
 * <p>{@code /ov wall start [距離]} … 立っている場所の近くの空きから、洞窟の道のりで最も遠い
 * 空きマスを起点にして壁を起こす
 * <p>{@code /ov wall at <座標>} … 指定した座標で始める
 * <p>{@code /ov wall stop} … 起きている壁をすべて止める
 * <p>{@code /ov wall status} … 各壁の進行・負荷計測・壊している物の内訳と、全体の跡・飲み込み・
 * 送信量を出す
 *
 * <p>{@code start} は {@code CreepingWallNatural} の自然トリガーと同じ入口
 * ({@link CreepingWalls#startWithOmen})を使い、{@code at} は {@link CreepingWalls#start} を直に呼ぶ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreepingWallCommand {

    /**
     * Only static members, so the constructor exists just to prevent instances.
     */
    private CreepingWallCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The distance argument is bounded to 4..256, and plain start uses 48, the same step limit
        // CreepingWallNatural passes to farCell. Each handler's int becomes the command result.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("wall")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("start")
                                .executes(c -> start(c, 48))
                                .then(Commands.m_82129_("distance",
                                                IntegerArgumentType.integer(4, 256))
                                        .executes(c -> start(c, IntegerArgumentType.getInteger(c, "distance")))))
                        .then(Commands.m_82127_("at")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(c -> at(c, BlockPosArgument.m_118242_(c, "pos")))))
                        .then(Commands.m_82127_("stop")
                                .executes(CreepingWallCommand::stop))
                        .then(Commands.m_82127_("status")
                                .executes(CreepingWallCommand::status))));
    }

    /** 立っている場所から、洞窟の道のりで最大{@code maxDistance}ブロック先の空きマスを起点にして始める。 */
    private static int start(CommandContext<CommandSourceStack> c, int maxDistance) {
        ServerLevel level = c.getSource().m_81372_();
        BlockPos origin = BlockPos.m_274446_(c.getSource().m_81371_());
        // farCell returns null only when it finds no loaded PASS cell near the origin; then no
        // wall starts and 0 reports failure.
        BlockPos start = farCell(level, origin, maxDistance);
        if (start == null) {
            c.getSource().m_81352_(Component.m_237113_("洞窟の中(空の見えない空き)にいない"));
            return 0;
        }
        CreepingWall wall = CreepingWalls.startWithOmen(level, start);
        // The straight-line figure is the square root of the squared distance, rounded; for
        // example, a squared distance of 400 prints 20.
        c.getSource().m_288197_(() -> Component.m_237113_("蠢く壁 #" + wall.id()
                + " を " + start.m_123344_() + " から起こした(洞窟の道のりで最大 "
                + maxDistance + "、直線で " + (int) Math.round(Math.sqrt(origin.m_123331_(start)))
                + " ブロック先)"), true);
        return 1;
    }

    private static int at(CommandContext<CommandSourceStack> c, BlockPos pos) {
        // The position goes to CreepingWalls.start as given, without the farCell search or the
        // open-cell test that start relies on.
        CreepingWall wall = CreepingWalls.start(c.getSource().m_81372_(), pos);
        c.getSource().m_288197_(() -> Component.m_237113_("蠢く壁 #" + wall.id()
                + " を " + pos.m_123344_() + " から起こした"), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> c) {
        // The stopped count doubles as the command result, so stopping nothing yields 0.
        int n = CreepingWalls.stopAll(c.getSource().m_81372_());
        c.getSource().m_288197_(() -> Component.m_237113_("蠢く壁を " + n + " つ止めた"), true);
        return n;
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_();
        // Game time in ticks, used below to turn each wall's stopTick into seconds left.
        long now = level.m_46467_();
        List<CreepingWall> walls = CreepingWalls.walls(level);
        // With no walls only this notice is sent, but the shared timing line below is still
        // printed and the result is 0.
        if (walls.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_("動いている蠢く壁は無い"), false);
        }
        for (CreepingWall w : walls) {
            // Nanosecond counters are shown in milliseconds by dividing by 1e6. Remaining time
            // divides ticks by 20, so a stopTick 300 ticks after now shows 15.0, and a stop tick
            // already passed is clamped to 0. The average is 0.0 when fillTicks is zero, which
            // avoids dividing by zero.
            String line = String.format(
                    "#%d %s 升 %d(最大 %d)先頭 %d 壊し中 %d 飲んだ %d 残り %.1f 秒 跡の待ち %d 置いた跡 %d / 広がり %.2f ms(最大 %.2f・平均 %.2f)",
                    w.id(), w.isStopped() ? "止まった" : "進行中",
                    w.filledCount(), w.maxFilled, w.front.size(), w.chewing.size(),
                    w.swallowed(), Math.max(0L, w.stopTick() - now) / 20.0, w.trailPending(),
                    w.trailPlaced, w.lastFillNanos / 1e6, w.maxFillNanos / 1e6,
                    w.fillTicks == 0 ? 0.0 : w.totalFillNanos / 1e6 / w.fillTicks);
            c.getSource().m_288197_(() -> Component.m_237113_(line), false);
            // この壁の升あたりの負荷と広がった範囲
            String perf = String.format("  1 升 %.2f µs・1 tick 平均 %d 升・y %d〜%d・x %d〜%d・z %d〜%d・水の升 %d",
                    w.settledTotal == 0 ? 0.0 : w.settleNanos / 1000.0 / w.settledTotal,
                    w.fillTicks == 0 ? 0L : w.settledTotal / w.fillTicks,
                    w.minY, w.maxY, w.minX, w.maxX, w.minZ, w.maxZ, w.waterCells);
            c.getSource().m_288197_(() -> Component.m_237113_(perf), false);
            if (!w.chewing.isEmpty()) {
                Map<String, Integer> tally = new HashMap<>();
                // Keys are packed positions. Each is unpacked and the block currently at that spot
                // is looked up, so the tally reflects the level as it is now.
                for (long key : w.chewing.keySet()) {
                    // 翻訳キーの block.minecraft. を除いて読みやすくする
                    String name = level.m_8055_(BlockPos.m_122022_(key)).m_60734_().m_7705_()
                            .replace("block.minecraft.", "");
                    tally.merge(name, 1, Integer::sum);
                }
                // Sorted by count, highest first, and cut to five names. Ties keep the HashMap's
                // iteration order, which is unspecified.
                String breakdown = tally.entrySet().stream()
                        .sorted((a, b) -> b.getValue() - a.getValue())
                        .limit(5)
                        .map(e -> e.getKey() + " " + e.getValue())
                        .collect(Collectors.joining("・"));
                c.getSource().m_288197_(() -> Component.m_237113_("  壊している物: " + breakdown), false);
            }
        }
        // 全ての壁に共通の計測: 跡・飲み込み・送信量
        String perf = String.format(
                "跡 %.2f ms(最大 %.2f)飲み込み %.2f ms(最大 %.2f)送った量 %.1f KB/秒(最大 %.1f)累計 %.1f KB",
                CreepingWalls.lastTrailNanos / 1e6, CreepingWalls.maxTrailNanos / 1e6,
                CreepingWalls.lastSwallowNanos / 1e6, CreepingWalls.maxSwallowNanos / 1e6,
                CreepingWalls.sentBytesPerSecond / 1024.0, CreepingWalls.maxSentBytesPerSecond / 1024.0,
                CreepingWalls.sentBytesTotal / 1024.0);
        c.getSource().m_288197_(() -> Component.m_237113_(perf), false);
        // The result counts every listed wall, stopped ones included.
        return walls.size();
    }

    /**
     * 立ち位置の近くの空き1マスから隣接で測った道のり(重み1)で最遠の空きを返す。
     * 近くに空きが無ければ {@code null}。探索は {@code maxDistance} 歩と 200000 マスまで。
     */
    static BlockPos farCell(ServerLevel level, BlockPos origin, int maxDistance) {
        // The first loaded PASS cell found in the loop's order around the origin becomes the
        // search root.
        BlockPos near = null;
        for (BlockPos p : BlockPos.m_121925_(origin, 3, 3, 3)) {
            if (CreepingWall.loadedNow(level, p)
                    && WallCells.classify(level, p) == WallCells.Kind.PASS) {
                near = p.m_7949_();
                break;
            }
        }
        if (near == null) {
            return null;
        }

        // dist serves both as the visited set and as the step count per packed position.
        // classCache is handed to each classify call during this search.
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        Long2IntOpenHashMap classCache = new Long2IntOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        dist.put(near.m_121878_(), 0);
        queue.enqueue(near.m_121878_());
        long farCell = near.m_121878_();
        int farDist = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Breadth-first order dequeues cells in non-decreasing distance, so the farthest cell is
        // replaced only on a strict increase, and the first cell reached at the greatest distance
        // wins.
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            int d = dist.get(key);
            if (d > farDist) {
                farDist = d;
                farCell = key;
            }
            // Cells at maxDistance are recorded but not expanded, so the result is at most
            // maxDistance steps away. With 48, a cell at step 48 can be returned, but its
            // neighbours are never added. Once more than 200000 cells are known, expansion stops
            // and the queue just drains.
            if (d >= maxDistance || dist.size() > 200_000) {
                continue;
            }
            // Walks all six face neighbours and skips any cell that is already known, not loaded
            // per loadedNow, or not PASS.
            for (Direction dir : Direction.values()) {
                cursor.m_122188_(key).m_122173_(dir);
                long next = cursor.m_121878_();
                if (!dist.containsKey(next) && CreepingWall.loadedNow(level, cursor)
                        && WallCells.classify(level, cursor, classCache) == WallCells.Kind.PASS) {
                    dist.put(next, d + 1);
                    queue.enqueue(next);
                }
            }
        }
        // If nothing beyond near was reachable, near itself is returned, so the result is non-null
        // whenever near was found.
        return BlockPos.m_122022_(farCell);
    }
}
