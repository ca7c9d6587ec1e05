/*
 * Spreads corruption along cave walls using a per-dimension frontier of packed block positions;
 * only the overworld is seeded and ticked here. Every creepIntervalTicks, when corruption is on
 * and a player is present, sample tops up the frontier from random cave floors around the players.
 * pass then pops sources from the head, drops dead ones, re-appends live ones at the tail, and may
 * convert one neighbour, which joins the tail. Both steps share one TickBudget window. Test hooks
 * call seed, corrupt and pass directly, and every frontier is cleared when the server stops.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.VineSpan;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 洞窟の壁を伝って汚染が広がる段。
 *
 * 挙動 = frontier（フロンティア）法:
 * <ul>
 *   <li>プレイヤー近傍の洞窟床の下を抽出し、空気に面した地中の汚染セルを frontier にシード</li>
 *   <li>変換パスは frontier から源を取り出し、隣接 26 セルのうち空気に面した地中の変換可能セルを
 *       確率で汚染する。拡張先が無くなった源は frontier から外れる</li>
 * </ul>
 * 負荷設定は {@link DesignData} spore_field/creep_* で宣言される。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveWallCreep {
    /** ディメンションごとの frontier */
    private static final Map<ResourceKey<Level>, LongLinkedOpenHashSet> FRONTIER = new HashMap<ResourceKey<Level>, LongLinkedOpenHashSet>();

    private CaveWallCreep() {
    }

    private static LongLinkedOpenHashSet frontier(final Level level) {
        // Created on first use for a dimension key and kept until the server stops.
        return FRONTIER.computeIfAbsent(level.m_46472_(), k -> new LongLinkedOpenHashSet());
    }

    /**
     * 空気に面した地中の汚染セルを frontier にシードする（上限に達していれば何もしない）。
     */
    public static void seed(final ServerLevel level, final BlockPos pos) {
        // Positions outside the overworld, or in a chunk that is not available now, are ignored
        // before any block state is read.
        if (level.m_46472_() != Level.f_46428_ || !loaded(level, pos)) {
            return;
        }
        if (!OvergrownLayerData.isCorruptedCell(level, pos, level.m_8055_(pos))) {
            return;
        }
        // 地中かつ空気に面したセルだけ種にする
        if (airFacing(level, pos) && underground(level, pos)) {
            LongLinkedOpenHashSet field = frontier(level);
            // At the cap, new seeds are dropped. A position already in the set leaves both its
            // contents and its order unchanged.
            if (field.size() < DesignData.sporeField().creepMaxFrontier()) {
                field.add(pos.m_121878_());
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_ || CorruptionSwitch.isOff()) {
            return;
        }
        SporeFieldTable table = DesignData.sporeField();
        // A creepIntervalTicks of 0 or less turns the stage off and also avoids a modulo by zero.
        if (!table.enabled() || table.creepIntervalTicks() <= 0 || level.m_46467_() % table.creepIntervalTicks() != 0L) {
            return;
        }
        if (level.m_6907_().isEmpty() || !TickBudget.mayStart(PerfJob.CAVE_WALL_CREEP)) {
            return;
        }
        long t0 = TickBudget.begin();
        int n = 0;
        try {
            // sample runs first, so fresh seeds count toward field.size() when pass decides how
            // many sources to handle.
            sample(level, table);
            n = pass(level, table, true);
        } finally {
            TickBudget.end(PerfJob.CAVE_WALL_CREEP, t0, n);
        }
    }

    /** プレイヤー近傍のランダムな洞窟床の下を frontier へ補給する */
    private static void sample(final ServerLevel level, final SporeFieldTable table) {
        RandomSource rng = level.f_46441_;
        int radius = table.creepRadius();
        // Radius 16 gives diameter 33, so the offsets span -16 to 16 around the player's block
        // position.
        int diameter = radius * 2 + 1;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            for (int i = 0; i < table.creepSamplesPerPass(); ++i) {
                int x = player.m_146903_() + rng.m_188503_(diameter) - radius;
                int z = player.m_146907_() + rng.m_188503_(diameter) - radius;
                // Columns in chunks that are not available now are skipped rather than loaded.
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) {
                    continue;
                }
                BlockPos surface = SporeSprouts.caveFloor(level, chunk, x, z, rng);
                if (surface != null) {
                    // The block under the cave floor is the one seeded, and seed checks
                    // corruption, air contact and depth again.
                    seed(level, surface.m_7495_());
                }
            }
        }
    }

    /** 変換パス。frontier から源を取り出し、隣接セルへ確率で汚染を広げる。処理した源の数を返す */
    private static int pass(final ServerLevel level, final SporeFieldTable table, final boolean budgeted) {
        LongLinkedOpenHashSet field = frontier(level);
        RandomSource rng = level.f_46441_;
        // The count is fixed before the loop and never exceeds the starting size. Because removals
        // take the head and additions go to the tail, a pass only ever pops entries that were in
        // the frontier when it began, each at most once.
        final int sources = Math.min(table.creepSourcesPerPass(), field.size());
        int processed = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        List<BlockPos> may = new ArrayList<BlockPos>(26);
        // processed <= 0 guarantees at least one source per budgeted pass. With budgeted false the
        // clock is ignored.
        for (int i = 0; i < sources && !field.isEmpty() && (!budgeted || processed <= 0 || TickBudget.timeLeft()); ++i) {
            BlockPos source = BlockPos.m_122022_(field.removeFirstLong());
            ++processed;
            // A dead source is not re-added, which is how the frontier shrinks.
            if (!loaded(level, source) || !OvergrownLayerData.isCorruptedCell(level, source, level.m_8055_(source))) {
                continue; // 枯れ: 未ロードか、汚染が消えた源
            }
            // 自分の隣接で拡張できるセルを集める（変換可能 + 空気面 + 地中）
            may.clear();
            // All 26 neighbours are tried, including edges and corners; only the centre is
            // skipped.
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    for (int dz = -1; dz <= 1; ++dz) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            probe.m_122178_(source.m_123341_() + dx, source.m_123342_() + dy, source.m_123343_() + dz);
                            if (!candidate(level, probe)) continue;
                            may.add(probe.m_7949_());
                        }
                    }
                }
            }
            if (may.isEmpty()) {
                continue; // 枯れ: 周囲に拡張先が無い
            }
            // The source was removed above, so re-adding it does not grow the set and needs no cap
            // check. Putting it at the tail also rotates the frontier, so later passes reach other
            // sources.
            field.add(source.m_121878_()); // 拡張できる間はこの源泉が生き続ける
            // With creepChance 0.25, about one live source in four converts a neighbour per pass.
            if (rng.m_188500_() >= table.creepChance()) {
                continue; // 今回は広げない
            }
            // One neighbour is picked uniformly at random; the others stay candidates for later
            // passes.
            BlockPos next = may.get(rng.m_188503_(may.size()));
            // The new cell joins the frontier only if it really ended up corrupted and the cap has
            // not been reached.
            if (corrupt(level, next, rng) && field.size() < table.creepMaxFrontier()) {
                field.add(next.m_121878_());
            }
        }
        return processed;
    }

    /** 拡張先として使えるセルか */
    static boolean candidate(final ServerLevel level, final BlockPos pos) {
        // Positions in unavailable chunks, and positions for which m_151570_ is true, are rejected
        // before the block state is read.
        if (!loaded(level, pos) || level.m_151570_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        // A non-empty fluid state also rejects solid blocks that hold fluid, not just plain
        // liquid.
        if (state.m_60795_() || !state.m_60819_().m_76178_()) {
            return false; // 空気か液体を含むセル
        }
        if (OvergrownLayerData.isCorruptedCell(level, pos, state)) {
            return false; // 既に汚染済み
        }
        // The block-local checks run first. airFacing reads six neighbours and underground scans a
        // column of up to 200 blocks, so they come last.
        return airFacing(level, pos) && underground(level, pos) && CorruptionRegistry.canCorrupt(level, pos, state);
    }

    /** セルを変換し、結果が汚染セルになっているかを返す */
    private static boolean corrupt(final ServerLevel level, final BlockPos pos, final RandomSource rng) {
        BlockState before = level.m_8055_(pos);
        // CorruptionRegistry.corrupt proposes a state, and it is placed only when it differs from
        // before.
        BlockState after = CorruptionRegistry.corrupt(level, pos, before, rng);
        if (!CorruptionRegistry.noChange(before, after)) {
            CorruptionRegistry.placeCorrupted(level, pos, before, after, 3);
            // The counter and the cave vine attempt fire only on an actual change.
            CorruptionCounter.record(level, 1L);
            VineSpan.tryGrowCave(level, pos, rng);
        }
        // The result is read back from the world, so it reflects what placeCorrupted left there
        // rather than the proposed state.
        return OvergrownLayerData.isCorruptedCell(level, pos, level.m_8055_(pos));
    }

    // --- 判定ヘルパ ---

    private static boolean loaded(final ServerLevel level, final BlockPos pos) {
        // Only the chunk x and z are used; y plays no part.
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /** 6 方向のいずれかがロード済みの空気か */
    static boolean airFacing(final ServerLevel level, final BlockPos pos) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.values()) {
            probe.m_122159_(pos, dir);
            // A neighbour in an unavailable chunk counts as not air, so a face at the edge of
            // available terrain cannot qualify a cell.
            if (loaded(level, probe) && level.m_8055_(probe).m_60795_()) {
                return true;
            }
        }
        return false;
    }

    static boolean underground(final ServerLevel level, final BlockPos pos) {
        // With ground at 64, y 62 and below count as underground, while y 63 and 64 do not.
        return pos.m_123342_() < CaveMouths.groundTop(level, pos.m_123341_(), pos.m_123343_()) - 1;
    }

    // --- 診断・テスト用 ---

    /** seed の不成立理由 */
    public static String whyNotSeed(final ServerLevel level, final BlockPos pos) {
        // Every check is evaluated and one label is appended for each check that fails. The
        // frontier cap is not checked here.
        return (level.m_46472_() == Level.f_46428_ ? "" : "次元 ")
                + (loaded(level, pos) ? "" : "読み込まれていない ")
                + (OvergrownLayerData.isCorruptedCell(level, pos, level.m_8055_(pos)) ? "" : "汚染されていない ")
                + (airFacing(level, pos) ? "" : "空気に面していない ")
                + (underground(level, pos) ? "" : "地面より下でない ");
    }

    public static void seedForTests(final ServerLevel level, final BlockPos pos) {
        seed(level, pos);
    }

    public static boolean corruptForTests(final ServerLevel level, final BlockPos pos, final RandomSource rng) {
        return corrupt(level, pos, rng);
    }

    public static void runForTests(final ServerLevel level, final int ticks) {
        for (int i = 0; i < ticks; ++i) {
            // Runs pass unbudgeted and without sampling, ignoring the enabled flag, the interval,
            // the player check and the corruption switch.
            pass(level, DesignData.sporeField(), false);
        }
    }

    public static int frontierSize(final ServerLevel level) {
        return frontier(level).size();
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Frontiers live only in memory, so the next server start begins with empty ones.
        FRONTIER.clear();
    }
}
