/*
 * Holds a saved queue of tree block lists and places them gradually on server level ticks. Each
 * job pairs packed positions with material codes and a cursor. placeSome works only on the first
 * job, advancing its cursor within a per-tick block budget and stopping at unloaded chunks so that
 * the rest waits for a later tick. placeOne decides for each block whether the spot may be taken,
 * and placeAllNow uses it to place a whole plan at once. Jobs and their cursors are written to the
 * level's saved data and read back from it.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 構造物に寄り添う大樹文法木の設置待ち行列。1 tick に予算の分ずつブロックを置く。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StructureTrees extends OvSavedData {

    private static final String ID = "overgrown_vegetation_structure_trees";

    private static final Factory<StructureTrees> FACTORY = new Factory<>(
            StructureTrees::new, (tag, provider) -> load(tag), null);

    /**
     * pos holds packed block positions and mat holds the material code at the same index; cursor
     * is the next index to place.
     */
    static final class Job {
        final long[] pos;
        final byte[] mat;
        int cursor;

        Job(long[] pos, byte[] mat, int cursor) {
            this.pos = pos;
            this.mat = mat;
            this.cursor = cursor;
        }
    }

    private final List<Job> jobs = new ArrayList<>();

    public static StructureTrees get(ServerLevel level) {
        // Loads or creates the single instance stored under ID in this level's data storage.
        return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public int pendingJobs() {
        return jobs.size();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        StructureTrees data = get(level);
        // An empty queue returns before TickBudget is consulted.
        if (data.jobs.isEmpty()) {
            return;
        }
        data.placeSome(level, StructureFusion.table());
    }

    private void placeSome(ServerLevel level, FusionTable table) {
        if (!TickBudget.mayStart(PerfJob.GRAMMAR_GROWTH)) {
            return;
        }
        long t0 = TickBudget.begin();
        int placed = 0;
        // The budget counts attempts, so failed placements also use it up.
        int budget = table.treeBlocksPerTick;
        Job job = jobs.get(0);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (job.cursor < job.pos.length && budget > 0) {
            m.m_122188_(job.pos[job.cursor]);

            // 未ロードのチャンクへ伸びるなら待つ
            if (level.m_7726_().m_7131_(m.m_123341_() >> 4, m.m_123343_() >> 4) == null) {
                // The cursor is not advanced, so the same block is retried on the next tick.
                break;
            }
            job.cursor++;
            budget--;
            // The cursor was already advanced, so cursor - 1 is the block being placed.
            if (placeOne(level, m, job.mat[job.cursor - 1])) {
                placed++;
            }
        }

        if (job.cursor >= job.pos.length) {
            // A finished job is removed, and the next job starts on a later tick.
            jobs.remove(0);
        }
        // Marked dirty so that the moved cursor is saved.
        m_77762_();
        TickBudget.end(PerfJob.GRAMMAR_GROWTH, t0, placed);
    }

    /**
     * 1 ブロック置く。空いた場所か、材質 6 なら人工物のブロックの上にだけ置く。
     */
    static boolean placeOne(ServerLevel level, BlockPos pos, byte mat) {
        BlockState existing = level.m_8055_(pos);
        // 空気か置き換え可能なブロックで、液体がない場所
        boolean freeRoot = (existing.m_60795_() || existing.m_247087_())
                && existing.m_60819_().m_76178_();
        // 材質 6 はブロックエンティティを持たない人工物のブロックを置き換えてよい
        boolean artificial = mat == 6
                && !existing.m_155947_()
                && Takeover.isArtificial(level, pos, existing);
        // Example: air with no fluid accepts any material, while a non-replaceable block accepts
        // only material 6, and only if it is artificial and has no block entity.
        if (!freeRoot && !artificial) {
            return false;
        }
        BlockState state = stateOf(mat);
        if (state == null) {
            return false;
        }
        // Flags 18 are 2 | 16: send the change to clients and skip neighbour shape updates.
        return level.m_7731_(pos, state, 18);
    }

    @Nullable
    static BlockState stateOf(byte mat) {
        return switch (mat) {
            // Codes 1, 2, 3 and 6 all become the same wood; unknown codes give null, and nothing
            // is placed.
            case 1, 2, 3, 6 -> ModBlocks.OVERGROWN_WOOD.get().m_49966_();
            case 4 -> ModBlocks.OVERGROWN_LEAVES.get().m_49966_();
            case 5 -> ModBlocks.GIANT_OVERGROWN_LOG.get().m_49966_();
            default -> null;
        };
    }

    /**
     * 計画の全ブロックをその場で置く。
     *
     * @return 置いたブロック数
     */
    public static int placeAllNow(ServerLevel level, StructureTree.Plan plan) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < plan.pos().length; i++) {
            // Uses the same rules as queued placement, but tries every block in this one call,
            // with no budget and no chunk-loading check.
            if (placeOne(level, m.m_122188_(plan.pos()[i]), plan.mat()[i])) {
                n++;
            }
        }
        return n;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Job job : jobs) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("pos", new LongArrayTag(job.pos));
            entry.m_128382_("mat", job.mat);
            entry.m_128405_("cursor", job.cursor);
            list.add(entry);
        }
        tag.m_128365_("jobs", list);
        return tag;
    }

    private static StructureTrees load(CompoundTag tag) {
        StructureTrees data = new StructureTrees();
        // Type 10 asks for compound entries.
        ListTag list = tag.m_128437_("jobs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            long[] pos = entry.m_128467_("pos");
            byte[] mat = entry.m_128463_("mat");
            // Entries whose two arrays differ in length are dropped rather than loaded.
            if (pos.length == mat.length) {
                data.jobs.add(new Job(pos, mat, entry.m_128451_("cursor")));
            }
        }
        return data;
    }
}
