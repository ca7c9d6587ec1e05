/*
 * Rewrites whole chunks block by block after they become climax chunks, spreading the work over
 * many server ticks under a per-tick block budget and the shared time budget. Chunks wait in an
 * insertion-ordered queue, and one chunk at a time is held in currentKey with a cursor into it, so
 * each tick resumes exactly where the last one stopped. tick checks the config and TickBudget,
 * work picks or defers chunks, advance scans and converts blocks, and finish places veins, ores
 * and crystals and records the chunk as converted. convertNow runs the same scan to the end at
 * once and keeps the queued job's progress intact.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganPlacer;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClimaxDeepConverter {

    /**
     * Chunk keys awaiting conversion, in insertion order; because this is a set, a chunk that is
     * already waiting is not queued twice. The chunk currently in progress is not held in this
     * set.
     */
    private static final LongLinkedOpenHashSet QUEUE = new LongLinkedOpenHashSet();

    /** 地表植物を育てたときに消費する予算 */
    private static final int PLANT_COST = 16;

    /* 途中だったチャンクとその走査位置 (ブロック単位) */
    private static long currentKey = Long.MIN_VALUE;
    /**
     * Index into the chunk as y offset * 256 + z * 16 + x, counted from the minimum build height.
     * While currentKey is Long.MIN_VALUE no chunk is in progress and this value is unused.
     */
    private static int cursor;

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server instance, so it is reset here; otherwise a later world
        // would resume chunk keys left over from the previous one.
        QUEUE.clear();
        currentKey = Long.MIN_VALUE;
        cursor = 0;
    }

    private ClimaxDeepConverter() {
    }

    /** 深層変質を予約する。既に適用済みのチャンクは対象外。 */
    public static boolean enqueue(ServerLevel level, ChunkPos chunk) {
        // Returns false when deep conversion is disabled, when the chunk is already converted, or
        // when it is already queued.
        if (!DesignData.climax().deepConversion()) {
            return false;
        }
        if (PhaseData.get(level).isDeepConverted(chunk)) {
            return false;
        }
        return QUEUE.add(chunk.toLong());
    }

    public static int pending() {
        // The chunk being scanned counts as one extra pending entry.
        return QUEUE.size() + (currentKey == Long.MIN_VALUE ? 0 : 1);
    }

    /**
     * 数チャンクずつ進める。予算は {@code blocksPerTick} (=作用数相当)。
     *
     * @return 置換したブロック数
     */
    public static int tick(ServerLevel level) {
        ClimaxTable tbl = DesignData.climax();
        if (!tbl.deepConversion()) {
            return 0;
        }
        if (currentKey == Long.MIN_VALUE && QUEUE.isEmpty()) {
            return 0;
        }

        if (!TickBudget.mayStart(PerfJob.CLIMAX_DEEP)) return 0;
        long t0 = TickBudget.begin();

        int done = 0;
        // The finally block reports the elapsed time and block count to TickBudget even if work
        // throws.
        try {
            done = work(level, tbl);
        } finally {
            TickBudget.end(PerfJob.CLIMAX_DEEP, t0, done);
        }
        return done;
    }

    /** tick本体。予算と時間が尽きるまでキューのチャンクを進める。 */
    private static int work(ServerLevel level, ClimaxTable tbl) {
        int budget = tbl.deepConversionBlocksPerTick();
        int done = 0;
        int stale = 0;

        // Budget is counted in scanned-block units. advance can overspend it through plant growth,
        // which leaves it negative and ends the loop.
        while (budget > 0) {
            // 最初の1回は時間に関わらず進め、止まったままにならないようにする
            if (budget != tbl.deepConversionBlocksPerTick() && !TickBudget.timeLeft()) {
                break;
            }
            if (currentKey == Long.MIN_VALUE) {
                if (QUEUE.isEmpty()) {
                    break;
                }
                currentKey = QUEUE.removeFirstLong();
                cursor = 0;
            }
            ChunkPos pos = new ChunkPos(currentKey);
            if (!LoadedChunks.loaded(level, pos.x, pos.z)) {
                // A chunk that has unloaded is dropped without being requeued; it comes back only
                // through a new enqueue call.
                currentKey = Long.MIN_VALUE;
                continue;
            }
            // 近傍チャンクが読み込まれている場合だけ走査し、そうでなければ後回しにする
            if (!LoadedChunks.neighbourhoodLoaded(level, pos.x, pos.z)) {
                QUEUE.add(currentKey); // 末尾へ回し、他を先にさばく
                currentKey = Long.MIN_VALUE;
                // stale counts deferrals in this tick. With A, B and C all waiting, each is
                // deferred once, and the fourth deferral (A again) makes stale 4 > 3, which ends
                // the tick.
                if (++stale > QUEUE.size()) {
                    break; // 一周して全部待ち → このtickは打ち切り
                }
                continue;
            }

            // advance moves the shared cursor itself; placed counts converted blocks and spent is
            // the amount taken from budget.
            Progress p = advance(level, pos, budget);
            done += p.placed();
            budget -= p.spent();

            // Only a fully scanned chunk is finished; otherwise currentKey and cursor stay set for
            // the next tick.
            if (p.done()) {
                finish(level, pos);
                currentKey = Long.MIN_VALUE;
            }
        }
        return done;
    }

    /** 1チャンク分の走査結果。 */
    private record Progress(int placed, int spent, boolean done) {
    }

    /** 現在のチャンクを予算の分だけ走査して置換する。 */
    private static Progress advance(ServerLevel level, ChunkPos chunkPos, int budget) {
        LevelChunk chunk = level.getChunk(chunkPos.x, chunkPos.z);
        int minY = level.getMinBuildHeight();
        // One layer holds 256 blocks and one 16-high section holds 4096, so cursor & 0xFFF is the
        // offset inside the current section.
        int total = level.getHeight() * 256; // y*256 + (z*16+x)
        int spent = 0;
        int placed = 0;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        boolean plant = DesignData.climax().deepConversionPlants();
        // When the scan resumes mid-section, the section shortcuts below still get one check at
        // the resumed position.
        boolean enteredMidSection = (cursor & 0xFFF) != 0;

        // 抑制装置の範囲内かどうか
        boolean inhibited = SporeDeviceData.mayInhibitBlocksIn(
                level, chunkPos, SporeDeviceData.Inhibit.CORRUPTION);

        int sinceTimeCheck = 0;
        // The loop stops at the end of the chunk, when the budget is used up, or when the time
        // check fails; cursor keeps the position in every case.
        while (cursor < total && spent < budget) {
            // 時計の読み取りは256回に1回
            if (++sinceTimeCheck >= 256) {
                sinceTimeCheck = 0;
                if (!TickBudget.timeLeft()) break;
            }
            boolean sectionStart = (cursor & 0xFFF) == 0;
            if (sectionStart || enteredMidSection) {
                enteredMidSection = false;
                // Example: cursor 4100 gives layer 16 above minY, which is the second section, at
                // offset 4 within it. If the index falls outside the section array, the shortcuts
                // are skipped and blocks are scanned one by one.
                int sy = chunk.getSectionIndex(minY + (cursor >> 8));
                if (sy >= 0 && sy < chunk.getSections().length) {
                    LevelChunkSection section = chunk.getSections()[sy];

                    // セクション丸ごと空気なら一気に飛ばす
                    if (sectionStart && section.hasOnlyAir()) {
                        // An all-air section costs a single budget unit for 4096 positions, but
                        // only when it is reached at its start.
                        cursor += 4096;
                        spent += 1;
                        continue;
                    }
                    // 変換候補が1つも無いセクションは残りを飛ばす
                    if (!section.maybeHas(ClimaxDeepConverter::mayConvert)) {
                        // The skip is capped by the remaining budget and costs one unit per
                        // skipped block. Example: at section offset 4000 with 50 units left, it
                        // skips 50 positions rather than 96. The next call then re-checks the
                        // section through enteredMidSection.
                        int skip = Math.min(4096 - (cursor & 0xFFF), budget - spent);
                        cursor += skip;
                        spent += skip;
                        continue;
                    }
                }
            }

            int y = minY + (cursor >> 8);
            int rem = cursor & 0xFF;
            pos.set(chunkPos.getMinBlockX() + (rem & 15), y, chunkPos.getMinBlockZ() + (rem >> 4));
            // cursor advances before the block is handled, so a time break or the end of the
            // budget never revisits the same block.
            cursor++;
            spent++;

            BlockState state = chunk.getBlockState(pos);
            // inhibited is computed once per call for the whole chunk and is passed to every
            // check.
            if (state.isAir() || !CorruptionRegistry.canCorrupt(level, pos, state, inhibited)) {
                continue;
            }
            BlockState conv = CorruptionRegistry.corrupt(level, pos, state, level.random);
            if (CorruptionRegistry.noChange(state, conv)) {
                // 変化なし: 覆われていて露出していれば地表植物を育てる
                if (plant && OvergrownLayerData.isCovered(chunk, pos, state)
                        && exposed(level, chunk, pos, scratch)) {
                    // pos is mutable and reused for the next block, so a fixed copy is handed out
                    // instead.
                    BlockPos copy = pos.immutable();
                    CorruptionSpreader.growSurfacePlants(level, copy, state,
                            CorruptionSpreader.surfaceGrowthChance(level, copy));
                    // Plant growth charges PLANT_COST on top of the scan cost, so spent can exceed
                    // budget.
                    spent += PLANT_COST;
                }
                continue;
            }

            BlockPos at = pos.immutable();
            CorruptionRegistry.placeCorrupted(level, at, state, conv, Block.UPDATE_CLIENTS);
            placed++;

            // 露出している変換後の地面に地表植物を育てる
            if (plant && exposed(level, chunk, pos, scratch)) {
                // The state is read back from the level so that plant growth sees the block that
                // was just placed.
                CorruptionSpreader.growSurfacePlants(level, at, level.getBlockState(at),
                        CorruptionSpreader.surfaceGrowthChance(level, at));
                spent += PLANT_COST;
            }
        }
        return new Progress(placed, spent, cursor >= total);
    }

    /** 隣接6方向のどこかに空気があるか */
    private static boolean exposed(ServerLevel level, LevelChunk chunk, BlockPos pos,
                                   BlockPos.MutableBlockPos scratch) {
        // Neighbours above or below the build height are ignored. Neighbours in another chunk are
        // read through the level rather than through this chunk object.
        for (Direction d : Direction.values()) {
            scratch.setWithOffset(pos, d);
            if (scratch.getY() < level.getMinBuildHeight()
                    || scratch.getY() >= level.getMaxBuildHeight()) {
                continue;
            }
            boolean sameChunk = scratch.getX() >> 4 == chunk.getPos().x
                    && scratch.getZ() >> 4 == chunk.getPos().z;
            if ((sameChunk ? chunk.getBlockState(scratch)
                    : level.getBlockState(scratch)).isAir()) {
                return true;
            }
        }
        return false;
    }

    /**
     * セクションを飛ばすかどうかの事前判定。変換され得るブロックなら true。
     */
    private static boolean mayConvert(BlockState state) {
        // Used with section.maybeHas; when this returns false for every state, advance skips the
        // rest of the section.
        if (state.isAir()) return false;
        // 液体ブロックは溶岩だけが対象
        if (state.getBlock() instanceof LiquidBlock) return state.is(Blocks.LAVA);
        // A block with the corrupted tag still counts as a candidate when its fluid state is not
        // empty.
        return !state.is(ModTags.CORRUPTED) || !state.getFluidState().isEmpty();
    }

    /**
     * 走査を終えたチャンクに鉱脈・鉱石・結晶を置き、適用済みを記録する。
     */
    private static void finish(ServerLevel level, ChunkPos chunkPos) {
        // This runs only after a full scan. Because the chunk is marked converted here, later
        // enqueue calls reject it.
        LeyVeinPlacer.place(level, chunkPos);
        ClimaxOrePlacer.place(level, chunkPos);
        EnergyCrystalPlacer.place(level, chunkPos);
        PhaseData.get(level).markDeepConverted(chunkPos);
        OrganPlacer.maybeGrow(level, chunkPos);
    }

    /** 予算を無視して即時に終わらせる。 */
    public static int convertNow(ServerLevel level, ChunkPos chunk) {
        // Returns 0 and leaves the queue untouched when the chunk is not present in the level.
        if (!level.hasChunk(chunk.x, chunk.z)) return 0;
        // advance works on the shared cursor, so the queued job's state is saved before this run
        // and restored after it.
        long savedKey = currentKey;
        int savedCursor = cursor;
        currentKey = chunk.toLong();
        cursor = 0;
        int placed = 0;
        // Even with an unlimited budget, advance can stop early when TickBudget time runs out, so
        // it is repeated until it reports done.
        for (Progress p = advance(level, chunk, Integer.MAX_VALUE); ; p = advance(level, chunk, Integer.MAX_VALUE)) {
            placed += p.placed();
            if (p.done()) {
                break;
            }
        }
        finish(level, chunk);
        // The chunk is finished now, so any queued entry for it is removed.
        QUEUE.remove(chunk.toLong());
        // If this chunk was the one in progress, it is cleared rather than resumed; the restored
        // cursor is then unused, because the next pick resets it.
        currentKey = savedKey == chunk.toLong() ? Long.MIN_VALUE : savedKey;
        cursor = savedCursor;
        return placed;
    }
}
