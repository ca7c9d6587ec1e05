package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliff corruption: a phased sweep of chunks around players that hangs
 * ropes and sacs on overgrown terrain.
 *
 * A chunk's growth stage is read from the surface biome at its corner.
 * The sweep decorates whatever the current table asks for at that stage
 * and the chunk has not had yet: ropes from {@code ropeStage}, sacs from
 * {@code sacStage}. Decorations are only ever added, never undone.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CliffCorruption {

    private CliffCorruption() {}

    /** Tick phase offset of the sweep. */
    static final int PHASE = 23;

    /** A chunk's decoration stages OR-ed together: ropes done, sacs done. */
    static final byte ROPES = 1;
    static final byte SACS = 2;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post post) {
        if (!(post.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Overworld only.
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        // The table is re-read every time, so a data reload takes effect at once.
        CliffTable table = DesignData.cliff();
        if (!table.enabled || CorruptionSwitch.isOff()) {
            return;
        }

        CliffTable.Sweep sweep = table.sweep;
        if (!TickPhases.isDue(
                level.m_46467_(), PHASE, Math.max(1, sweep.intervalTicks))) {
            return;
        }
        if (level.m_6907_().isEmpty()) {
            return;
        }

        // The tick budget may hold the sweep back; a begun run is always
        // ended, even if it throws.
        if (!TickBudget.mayStart(PerfJob.CLIFF_CORRUPTION)) {
            return;
        }
        long t0 = TickBudget.begin();
        // If sweep throws, decorated stays 0 and the budget is told zero chunks.
        int decorated = 0;
        try {
            decorated = sweep(level, table, level.m_213780_());
        } finally {
            TickBudget.end(PerfJob.CLIFF_CORRUPTION, t0, decorated);
        }
    }

    /** @return  how many chunks were (re)decorated this pass, for the tick budget */
    static int sweep(ServerLevel level, CliffTable table, RandomSource random) {
        CliffTable.Sweep cfg = table.sweep;
        Data data = Data.get(level);

        int decorated = 0;
        // Each pass gets six tries per wanted chunk. With chunksPerPass 2 that is 12 tries, and
        // the loop stops early once 2 chunks are decorated.
        int attempts = Math.max(1, cfg.chunksPerPass) * 6;
        // A negative radius is treated as 0, so the sweep then only reaches each anchor's own
        // chunk.
        int radius = Math.max(0, cfg.radiusChunks);

        // Tries that land on unloaded, stage-0 or already finished chunks still use up an attempt,
        // so a pass can decorate fewer than chunksPerPass. If chunksPerPass is 0 or below, the
        // loop never runs.
        for (int i = 0; i < attempts && decorated < cfg.chunksPerPass; i++) {
            // The tick handler returns early when there are no players, so the bound here is at
            // least 1.
            ServerPlayer anchor = level.m_6907_().get(random.m_188503_(level.m_6907_().size()));
            // Spectators do not anchor the sweep.
            if (anchor.m_5833_()) {
                continue;
            }
            ChunkPos at = anchor.m_146902_();
            // The offset is uniform in [-radius, radius]. With radius 6, nextInt(13) gives 0..12,
            // so the offset is -6..6 and the area is 13 by 13 chunks.
            int cx = at.f_45578_ + random.m_188503_(radius * 2 + 1) - radius;
            int cz = at.f_45579_ + random.m_188503_(radius * 2 + 1) - radius;

            // process returns null for every skipped case, so only real decorations are counted.
            if (process(level, data, new ChunkPos(cx, cz), table) != null) {
                decorated++;
            }
        }
        return decorated;
    }

    /**
     * Whether ropes were placed in this block's chunk or in one of the
     * eight chunks around it, according to the decoration record.
     */
    public static boolean ropesNear(ServerLevel level, BlockPos pos) {
        Data data = Data.get(level);
        // An empty record means no chunk has ropes, so the nine lookups are skipped.
        if (data.done.isEmpty()) {
            return false;
        }

        // The arithmetic shift rounds down, so negative coordinates land in the right chunk. Block
        // x = -1 is in chunk -1, not chunk 0.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A chunk with no entry reads as 0 and counts as having no ropes.
                if ((data.get(new ChunkPos(chunkX + dx, chunkZ + dz)) & ROPES) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The detected growth stage at a chunk ({@code 0}, 1, 2), from the surface biome at its corner. */
    static int stage(ServerLevel level, ChunkPos pos) {
        int x = pos.m_151390_(), z = pos.m_151393_();
        // Minus 1 so the biome is sampled at the top surface block, not in the air above it.
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        Holder<Biome> biome = level.m_204166_(new BlockPos(x, ground, z));
        return ModBiomes.isFullyOvergrown(biome) ? 2
             : ModBiomes.isOvergrownLike(biome) ? 1 : 0;
    }

    /**
     * Decorate a chunk if it still owes a stage; mark it done.
     */
    static CliffShapes.Result process(ServerLevel level, Data data, ChunkPos pos,
                                      CliffTable table) {
        // Skipped chunks are not marked, so a later pass may try them again.
        if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
            return null;
        }

        int stage = stage(level, pos);
        if (stage == 0) {
            return null;
        }
        // What the CURRENT table says this stage should hold.
        byte want = 0;
        // Stages only go up to 2, so a rope or sac stage above 2 means that decoration is never
        // added.
        if (stage >= table.sweep.ropeStage) {
            want |= ROPES;
        }
        if (stage >= table.sweep.sacStage) {
            want |= SACS;
        }
        // ...minus what is already there: only the missing part runs.
        byte done = data.get(pos);
        // Example: want 3 (both) and done 1 (ropes) give missing 2, so only sacs run. Lowering
        // sacStage later therefore lets already roped chunks gain sacs.
        byte missing = (byte) (want & ~done);
        if (missing == 0) {
            return null;                       // nothing new to apply
        }

        // Decorations may reach into neighbouring chunks, so those must be loaded.
        if (!LoadedChunks.neighbourhoodLoaded(level, pos.f_45578_, pos.f_45579_)) {
            // The chunk is not marked here, so it is retried once its neighbours are loaded.
            return null;                       // a neighbour is not here — leave the chunk whole
        }

        CliffShapes.Result result = CliffShapes.decorateChunk(level, pos,
                (missing & ROPES) != 0, (missing & SACS) != 0);
        // Marking comes after decorating, so if decorateChunk throws, the chunk stays unmarked.
        // Bits are OR-ed in and never cleared here.
        data.mark(pos, (byte) (done | missing));
        last = result;
        return result;
    }

    /** The result of the most recent chunk decoration. */
    static volatile CliffShapes.Result last;

    /** Per-level record of which chunks already got their decorations. */
    public static final class Data extends OvSavedData {

        static final String ID = "overgrown_vegetation_cliff";

        static final OvSavedData.Factory<Data> FACTORY =
                new OvSavedData.Factory<>(Data::new, (tag, lookup) -> load(tag), null);

        /**
         * ChunkPos as long -> bit set of decorated stages (see
         * {@link CliffCorruption#ROPES} and {@link CliffCorruption#SACS}).
         */
        final Long2ByteOpenHashMap done = new Long2ByteOpenHashMap();

        public static Data get(ServerLevel level) {
            return level.m_8895_()
                    .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
        }

        /** The stages decorated so far in this chunk. */
        byte get(ChunkPos pos) {
            // A chunk with no entry reads as 0, meaning no stages.
            return done.get(pos.m_45588_());
        }

        /**
         * This overwrites the entry, so callers pass the full set of stages, not just the new
         * ones.
         */
        void mark(ChunkPos pos, byte stages) {
            done.put(pos.m_45588_(), stages);
            m_77762_();
        }

        /**
         * Forget a chunk's decoration, so the next sweep that sees it at its
         * growth stage decorates it again.
         */
        public void clear(ChunkPos pos) {
            // remove returns 0 when there is no entry, and the record is only flagged when
            // something was actually stored.
            if (done.remove(pos.m_45588_()) != 0) {
                m_77762_();
            }
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            long[] chunks = tag.m_128467_("chunks");
            byte[] bits = tag.m_128463_("bits");
            // Chunks and bits are paired by index. If the lengths differ, the extra entries in the
            // longer array are dropped.
            for (int i = 0; i < Math.min(chunks.length, bits.length); i++) {
                data.done.put(chunks[i], bits[i]);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            // Both arrays are filled in the same single pass, so index i pairs a chunk with its
            // bits exactly as load expects.
            long[] chunks = new long[done.size()];
            byte[] bits = new byte[done.size()];
            int i = 0;
            for (var entry : done.long2ByteEntrySet()) {
                chunks[i] = entry.getLongKey();
                bits[i++] = entry.getByteValue();
            }
            tag.m_128388_("chunks", chunks);
            tag.m_128382_("bits", bits);
            return tag;
        }
    }
}
