/*
 * Withers organs a few blocks per tick, one organ at a time, on the server. The first call after
 * an organ appears in the level's withering map rebuilds that organ's cells with OrganShape.build
 * and sorts them from the top layer down. Each later call moves a shared cursor through that list
 * and turns organ blocks back into their fluid or air. When a pass has skipped unloaded chunks,
 * the list is rescanned after a pause. When a pass is complete, the node is reported through
 * witherDone. All progress is held in static fields, so a server stop clears them.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * 朽化した器官の撤去。器官の図形を組み直し、上の段のセルから順に 1tick あたりの上限数ずつ
 * 器官ブロックだけをその場の流体(なければ空気)へ置き換える。
 *
 * 読み込まれていないチャンクのセルは飛ばし、最後まで進んだあとしばらく待って最初からやり直す。
 * チャンクがまだ用意できていないときは、残りの上限数を覚えて次の tick にそのセルから続ける。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OrganWither {
    /** 読み込まれていないセルがあったとき、やり直すまで待つ tick 数。 */
    private static final long IDLE_TICKS = 100L;

    /**
     * Packed BlockPos of the organ being withered; Long.MIN_VALUE means no organ is chosen yet.
     */
    private static long currentNode = Long.MIN_VALUE;
    /**
     * Cells of the current organ, highest y first, with cursor pointing at the next one to handle.
     */
    private static List<OrganCell> pending = List.of();
    private static int cursor;
    /**
     * Absolute game time before which tick does nothing; it is set only after a pass that skipped
     * unloaded cells.
     */
    private static long wakeAt = Long.MIN_VALUE;
    /**
     * -1 means no pause; otherwise it holds the budget left when a chunk wasn't ready, and
     * pausedSkipped keeps that pass's unloaded flag.
     */
    private static int pausedBudget = -1;
    private static boolean pausedSkipped;

    private OrganWither() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        reset();
        // reset keeps wakeAt, so it is cleared here; a game time from the stopped server could
        // otherwise hold off withering on the next one.
        wakeAt = Long.MIN_VALUE;
    }

    public static void tick(ServerLevel level) {
        OrganData data = OrganData.get(level);
        Long2ObjectMap<OrganKind> withering = data.withering();
        if (withering.isEmpty()) {
            reset();
            return;
        }
        long now = level.getGameTime();
        if (now < wakeAt) {
            return;
        }
        // Also rebuilds when other code has removed the current node from the map, moving on to
        // whichever entry start picks.
        if (currentNode == Long.MIN_VALUE || !withering.containsKey(currentNode)) {
            start(level, withering);
            if (currentNode == Long.MIN_VALUE) {
                return;
            }
        }

        BlockPos node = BlockPos.of(currentNode);
        int budget = OrganData.spec().witherBlocksPerTick();
        boolean unloaded = false;
        // A paused tick resumes with its leftover budget, not a fresh one, so one interrupted tick
        // never handles more than witherBlocksPerTick cells in total.
        if (pausedBudget >= 0) {
            budget = pausedBudget;
            unloaded = pausedSkipped;
            pausedBudget = -1;
            pausedSkipped = false;
        }
        BlockPos.MutableBlockPos cellPos = new BlockPos.MutableBlockPos();
        // Unloaded cells are skipped without spending budget; with a budget of 4, a run of ten
        // unloaded cells is passed over and the next four loaded cells are still handled in the
        // same tick.
        while (budget > 0 && cursor < pending.size()) {
            OrganCell cell = pending.get(cursor++);
            cellPos.set(node.getX() + cell.x(), node.getY() + cell.y(), node.getZ() + cell.z());
            if (!level.hasChunk(cellPos.getX() >> 4, cellPos.getZ() >> 4)) {
                unloaded = true;
                continue;
            }
            // チャンクがまだ用意できていなければ、このセルから次の tick に続ける。
            if (level.getChunkSource().getChunkNow(cellPos.getX() >> 4, cellPos.getZ() >> 4) == null) {
                cursor--;
                pausedBudget = budget;
                pausedSkipped = unloaded;
                return;
            }
            budget--;
            BlockState state = level.getBlockState(cellPos);
            if (isOrganBlock(state)) {
                // Only organ blocks are replaced, and the fluid state's legacy block is air where
                // there is no fluid; flag 2 sends the change to clients without neighbour updates.
                level.setBlock(cellPos, level.getFluidState(cellPos).createLegacyBlock(), 2);
            }
        }
        if (cursor < pending.size()) {
            return;
        }
        // The pass reached the end but missed some cells, so the whole list is rescanned later;
        // already-withered cells are no longer organ blocks and are left alone.
        if (unloaded) {
            cursor = 0;
            wakeAt = now + IDLE_TICKS;
            return;
        }
        data.witherDone(currentNode);
        reset();
    }

    private static void start(ServerLevel level, Long2ObjectMap<OrganKind> withering) {
        reset();
        // Uses only the first entry in the map's iteration order; the loop returns on its first
        // pass.
        for (Long2ObjectMap.Entry<OrganKind> entry : withering.long2ObjectEntrySet()) {
            long nodeLong = entry.getLongKey();
            BlockPos node = BlockPos.of(nodeLong);
            currentNode = nodeLong;
            // Sorting by y descending removes higher cells first, and the stable sort keeps build
            // order within each layer.
            pending = OrganShape.build(entry.getValue(), level.getSeed(), node.getX(), node.getY(), node.getZ()).stream()
                    .sorted(Comparator.comparingInt(OrganCell::y).reversed())
                    .toList();
            cursor = 0;
            return;
        }
    }

    private static void reset() {
        currentNode = Long.MIN_VALUE;
        pending = List.of();
        cursor = 0;
        pausedBudget = -1;
        pausedSkipped = false;
    }

    private static boolean isOrganBlock(BlockState state) {
        return state.is(ModBlocks.ORGAN_VINE.get())
                || state.is(ModBlocks.SPORE_GLAND.get())
                || state.is(ModBlocks.OVERGROWN_BLOCK.get());
    }
}
