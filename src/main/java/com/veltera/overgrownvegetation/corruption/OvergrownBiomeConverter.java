/*
 * Decides when a chunk has enough corrupted surface to repaint its biomes as an overgrowth or
 * overgrown variant, and performs that repaint. The threshold entry points (maybeConvert,
 * maybeConvertToOvergrowth) and the forced ones (forceOvergrown, forceClimax, setNetherStageBiome,
 * forceOvergrownBatch) reach repainting through flowConvert, flowConvertInto or convertTo.
 * flowConvertInto repaints the start chunk, then repaints loaded overgrown neighbours with their
 * own key so their seams follow. With edge smoothing on, repaintChunk asks decideQuart about each
 * border quart column, and both sides of a seam compute the same seamNoise01 band. Changed chunks
 * are queued per dimension and resent to clients together at the end of the server tick; that
 * queue and the Nether scan throttle are static and are cleared when the server stops.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.pushback.LedgerShrink;
import com.veltera.overgrownvegetation.corruption.pushback.PushBackTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.NetherOvergrowthVariant;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvergrownBiomeConverter {
    /**
     * Columns in a 16 by 16 chunk; the fixed denominator for the watery-terrain target and for the
     * early exits.
     */
    private static final int COLUMNS = 256;
    /**
     * The land-relative threshold and the Nether scan only count when at least this many columns
     * are dry or have a floor; burnable needs this many dry columns.
     */
    private static final int MIN_LAND_COLUMNS = 48;

    /**
     * Scans every surface column of the chunk and converts it to the overgrown stage once enough
     * are corrupted. The global switch, Nether ledger and config flag are checked before the biome
     * is even read.
     */
    public static void maybeConvert(ServerLevel level, ChunkPos pos) {
        if (CorruptionSwitch.isOff()) return;
        if (NetherLedger.active(level)) return;
        if (!OvergrownVegetationConfig.COMMON.convertToOvergrownBiome.get()) return;

        // A fully overgrown chunk is not rescanned; with smoothing on it is only re-flowed with
        // its own key, so its border quarts and its neighbours pick up the current noise settings.
        Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_141937_()));
        if (ModBiomes.isFullyOvergrown(biome)) {
            if (edgeSmoothingEnabled()) {
                ResourceKey<Biome> key = biome.m_203543_().orElse(null);
                if (key != null) flowConvert(level, pos, key, null);
            }
            return;
        }

        if (SporeDeviceData.inhibits(level, pos, SporeDeviceData.Inhibit.BIOME_CONVERSION)) return;

        // Nether-surface levels use the multi-floor scan below instead, always with LAND terrain.
        if (NetherSurface.applies(level)) {
            if (!netherThresholdReached(level, pos)) return;
            convertTo(level, level.m_6325_(pos.f_45578_, pos.f_45579_), targetKey(level, pos, Terrain.LAND, OvergrowthVariant.Stage.OVERGROWN));
            return;
        }

        Terrain terrain = classifyTerrain(biome);
        Heightmap.Types surfaceType = Heightmap.Types.OCEAN_FLOOR;
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);

        double threshold = OvergrownVegetationConfig.COMMON.overgrownBiomeThreshold.get();
        // Corrupted columns needed out of all 256; for example a threshold of 0.6 gives
        // ceil(153.6) = 154.
        int needed = (int) Math.ceil(threshold * COLUMNS);
        int corrupted = 0;
        int scanned = 0;
        int land = 0;
        boolean convert = false;

        // One mutable position is reused for every block read in the scan.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        outer:
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                scanned++;
                int surfaceY = chunk.m_5885_(surfaceType, x, z);
                mutable.m_122178_(pos.m_45604_() + x, surfaceY, pos.m_45605_() + z);
                // Look through ice and the water beneath it down to the actual floor
                if (MeltedIce.isIce(chunk.m_8055_(mutable))) {
                    int min = chunk.m_141937_();
                    BlockState state;
                    // Steps down one block at a time but stops at the chunk's minimum Y, so
                    // surfaceY never goes below it even if that block is still ice or water.
                    do {
                        surfaceY--;
                        mutable.m_142448_(surfaceY);
                        state = chunk.m_8055_(mutable);
                    } while (surfaceY > min && (MeltedIce.isIce(state)
                            || state.m_60819_().m_205070_(FluidTags.f_13131_) && !state.m_280555_()));
                }
                // A corrupted cell counts toward both totals.
                if (OvergrownLayerData.isCorruptedCell(chunk, mutable, chunk.m_8055_(mutable))) {
                    corrupted++;
                    land++;
                } else if (!terrain.isWatery()) {
                    mutable.m_142448_(surfaceY + 1);
                    if (!chunk.m_8055_(mutable).m_60819_().m_205070_(FluidTags.f_13131_)) land++;
                } else {
                    // On ocean or river terrain every column counts as land; land is only read on
                    // the land path.
                    land++;
                }
                // Reaching the 256-based target converts at once, whatever the terrain.
                if (corrupted >= needed) { convert = true; break outer; }
                // Stop early once the remaining columns can no longer reach the threshold
                if (terrain.isWatery() && corrupted + (COLUMNS - scanned) < needed) return;
                // On land, missing the 256-based target is not final: the target is recomputed
                // against maxLand, the most dry columns still possible. With threshold 0.5,
                // scanned 200, land 60 and corrupted 20: 20 + 56 = 76 < 128, maxLand is 116, the
                // land target is 58, and 76 ≥ 58, so the scan continues.
                if (!terrain.isWatery() && threshold <= 1.0
                        && corrupted + (COLUMNS - scanned) < needed) {
                    int maxLand = land + (COLUMNS - scanned);
                    if (maxLand < MIN_LAND_COLUMNS || corrupted + (COLUMNS - scanned)
                            < (int) Math.ceil(threshold * maxLand)) return;
                }
            }
        }

        // On land the threshold is measured against the dry columns only
        if (!convert && !terrain.isWatery() && land >= MIN_LAND_COLUMNS) {
            // Example: threshold 0.5 and 90 dry columns need ceil(45) = 45 corrupted columns.
            convert = corrupted >= (int) Math.ceil(threshold * land);
        }

        // Only in the overworld, LedgerShrink can veto a conversion: a ground share in [0,
        // shrink.threshold) cancels it, and a negative share never does.
        if (convert && level.m_46472_() == Level.f_46428_) {
            PushBackTable.Shrink shrink = LedgerShrink.table();
            double share = LedgerShrink.groundShare(chunk, shrink.minColumns);
            if (share >= 0.0 && share < shrink.threshold) convert = false;
        }

        if (convert) {
            convertTo(level, chunk, targetKey(level, pos, terrain, OvergrowthVariant.Stage.OVERGROWN));
        }
    }

    /**
     * Minimum game-time gap between two Nether scans of the same chunk.
     */
    private static final long NETHER_RESCAN_TICKS = 100L;
    /**
     * Packed chunk position to the game time of its last Nether scan; shared static state, cleared
     * on server stop.
     */
    private static final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap NETHER_LAST_SCAN
            = new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();

    /**
     * Rate-limited Nether scan: a column counts if it has at least one floor and is corrupted if
     * any of its floors is, measured against the floored columns only.
     */
    private static boolean netherThresholdReached(ServerLevel level, ChunkPos pos) {
        long now = level.m_46467_();
        long key = pos.m_45588_();
        // The default lies far in the past, so a never-scanned chunk passes. The time is stored
        // before the scan, so a scan that fails also blocks rescans for 100 ticks.
        if (now - NETHER_LAST_SCAN.getOrDefault(key, -4611686018427387904L) < NETHER_RESCAN_TICKS) {
            return false;
        }
        // Once over 4096 entries the whole map is dropped, which only lets chunks be rescanned
        // sooner.
        if (NETHER_LAST_SCAN.size() > 4096) NETHER_LAST_SCAN.clear();
        NETHER_LAST_SCAN.put(key, now);

        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        double threshold = OvergrownVegetationConfig.COMMON.overgrownBiomeThreshold.get();
        // Buffer that NetherSurface.floors fills; it returns how many entries it wrote.
        int[] floors = new int[8];
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int corrupted = 0;
        int floorCount = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = pos.m_45604_() + x;
                int worldZ = pos.m_45605_() + z;
                int n = NetherSurface.floors(level, chunk, worldX, worldZ, floors);
                // A column without any floor is ignored and counts neither as floor nor as
                // corrupted.
                if (n == 0) continue;
                floorCount++;
                for (int i = 0; i < n; i++) {
                    if (OvergrownLayerData.isCorruptedCell(chunk, mutable.m_122178_(worldX, floors[i], worldZ),
                            chunk.m_8055_(mutable))) {
                        corrupted++;
                        // A column counts once, however many of its floors are corrupted.
                        break;
                    }
                }
            }
        }
        // Example: threshold 0.5 and 120 floored columns need 60 corrupted; with fewer than 48
        // floored columns the check fails.
        return floorCount >= MIN_LAND_COLUMNS && corrupted >= (int) Math.ceil(threshold * floorCount);
    }

    /**
     * Selects the scan rules and the target; OCEAN and RIVER share the watery rules and differ
     * only in targetKey.
     */
    private enum Terrain {
        LAND,
        OCEAN,
        RIVER;

        boolean isWatery() {
            return this != LAND;
        }
    }

    /**
     * Checked in order: End, then Nether (variant from the biome sampled at y 64 in the chunk),
     * then ocean, then the region-map variant with a river flag. The End and Nether branches
     * ignore terrain.
     */
    private static net.minecraft.resources.ResourceKey<Biome> targetKey(
            ServerLevel level, ChunkPos pos, Terrain terrain, OvergrowthVariant.Stage stage) {
        if (level.m_46472_() == Level.f_46430_) return ModBiomes.OVERGROWN_END;
        if (level.m_46472_() == Level.f_46429_) {
            return NetherOvergrowthVariant.of(level.m_204166_(pos.m_151394_(64))).key(stage);
        }
        if (terrain == Terrain.OCEAN) {
            return switch (stage) {
                case OVERGROWTH -> ModBiomes.OVERGROWTH_OCEAN;
                case OVERGROWN -> ModBiomes.OVERGROWN_OCEAN;
            };
        }
        return OvergrowthRegionMap.variantAt(level, pos).key(terrain == Terrain.RIVER, stage);
    }

    /**
     * The mod's own biome checks run first, so a converted river or ocean keeps its terrain. Of
     * the vanilla tags, the first maps to RIVER and the other two to OCEAN; anything else is LAND.
     */
    private static Terrain classifyTerrain(Holder<Biome> biome) {
        if (ModBiomes.isOvergrownRiver(biome)) return Terrain.RIVER;
        if (ModBiomes.isOvergrownOcean(biome)) return Terrain.OCEAN;
        if (ModBiomes.isOvergrownLike(biome)) return Terrain.LAND;
        if (biome.m_203656_(BiomeTags.f_207605_)) return Terrain.RIVER;
        if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_)) return Terrain.OCEAN;
        return Terrain.LAND;
    }

    /**
     * Moves a chunk to the earlier overgrowth stage from spore-field data, skipping any chunk
     * whose biome is already overgrown-like.
     */
    public static void maybeConvertToOvergrowth(ServerLevel level, ChunkPos pos) {
        if (CorruptionSwitch.isOff()) return;
        if (NetherLedger.active(level)) return;
        if (!OvergrownVegetationConfig.COMMON.convertToOvergrownBiome.get()
                || !OvergrownVegetationConfig.COMMON.convertToOvergrowthBiome.get()) return;

        Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_141937_()));
        if (ModBiomes.isOvergrownLike(biome)) return;
        if (SporeDeviceData.inhibits(level, pos, SporeDeviceData.Inhibit.BIOME_CONVERSION)) return;

        if (SporeConcentration.useField(level)) {
            var fieldCell = com.veltera.overgrownvegetation.spore.field.SporeFieldServer.cell(
                    level, pos.f_45578_, pos.f_45579_);
            // Half the design germ threshold; for example a germThreshold of 0.8 gives 0.4. A cell
            // at stage 1 converts whatever its dep value, and a missing cell never converts.
            double tv = com.veltera.overgrownvegetation.data.DesignData.sporeField().field().germThreshold * 0.5;
            if (fieldCell == null || !(fieldCell.dep() >= tv || fieldCell.stage() == 1)) return;
            net.minecraft.resources.ResourceKey<Biome> key = targetKey(
                    level, pos, classifyTerrain(biome), OvergrowthVariant.Stage.OVERGROWTH);
            convertTo(level, level.m_6325_(pos.f_45578_, pos.f_45579_), key);
            return;
        }
    }

    /**
     * Converts without a threshold scan and records the result. Unlike maybeConvert it ignores the
     * Nether ledger and spore devices; only the global switch and an already fully overgrown biome
     * stop it.
     */
    public static void forceOvergrown(ServerLevel level, ChunkPos pos) {
        if (CorruptionSwitch.isOff()) return;
        Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_141937_()));
        if (ModBiomes.isFullyOvergrown(biome)) return;
        net.minecraft.resources.ResourceKey<Biome> key = targetKey(
                level, pos, classifyTerrain(biome), OvergrowthVariant.Stage.OVERGROWN);
        flowConvert(level, pos, key, null);
        recordOvergrownChunk(level, pos, key);
    }

    /** Paints a promoted climax chunk with the climax biome (with edge flow); a climax chunk is left as it is. */
    public static void forceClimax(ServerLevel level, ChunkPos pos) {
        if (CorruptionSwitch.isOff()) return;
        Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_141937_()));
        if (ModBiomes.isClimax(biome)) return;
        flowConvert(level, pos, ModBiomes.ENGULFED_CRYSTAL, null);
    }

    /**
     * Whether fire can turn the chunk to burnt land: at least {@link #MIN_LAND_COLUMNS} of its
     * columns have a dry surface (no water on top).
     */
    public static boolean burnable(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int land = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The water test reads the block one above the OCEAN_FLOOR height, as the land
                // path of maybeConvert does.
                int surfaceY = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z);
                mutable.m_122178_(pos.m_45604_() + x, surfaceY + 1, pos.m_45605_() + z);
                // land grows only for dry columns, and the method returns as soon as the 48th is
                // counted.
                if (!chunk.m_8055_(mutable).m_60819_().m_205070_(FluidTags.f_13131_)
                        && ++land >= MIN_LAND_COLUMNS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Paints the whole chunk as burnt wasteland ({@link #paintWhole}). */
    public static void paintBurnt(ServerLevel level, LevelChunk chunk) {
        paintWhole(level, chunk, ModBiomes.BURNT_WASTELAND);
    }

    /**
     * Sets a Nether chunk to its variant's overgrowth or overgrown stage through the normal flow
     * conversion, without recording it in any ledger.
     */
    public static void setNetherStageBiome(ServerLevel level, ChunkPos pos, boolean overgrown) {
        if (CorruptionSwitch.isOff()) return;
        net.minecraft.resources.ResourceKey<Biome> key = targetKey(level, pos, Terrain.LAND,
                overgrown ? OvergrowthVariant.Stage.OVERGROWN : OvergrowthVariant.Stage.OVERGROWTH);
        // Skips the repaint and resend when the sample at y 64 already has the target key.
        if (level.m_204166_(pos.m_151394_(64)).m_203565_(key)) return;
        flowConvert(level, pos, key, null);
    }

    /**
     * Forces a set of chunks to the overgrown stage in one pass and returns how many were
     * converted after duplicates and already fully overgrown chunks are dropped.
     */
    public static int forceOvergrownBatch(ServerLevel level, Iterable<ChunkPos> chunks) {
        if (CorruptionSwitch.isOff()) return 0;
        // seen removes duplicate positions and is also passed as alsoExcluded, so batch chunks are
        // never repainted as each other's neighbours and their seams are ignored by smoothing.
        it.unimi.dsi.fastutil.longs.LongSet seen = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        List<ChunkPos> owned = new java.util.ArrayList<>();
        for (ChunkPos pos : chunks) {
            if (seen.add(pos.m_45588_())) owned.add(pos);
        }
        // touched and changed are shared by the whole batch, so each chunk is queued for resend
        // once.
        List<ChunkAccess> touched = new java.util.ArrayList<>();
        it.unimi.dsi.fastutil.longs.LongSet changed = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        List<ChunkPos> forced = new java.util.ArrayList<>();
        for (ChunkPos pos : owned) {
            Holder<Biome> biome = level.m_204166_(pos.m_151394_(level.m_141937_()));
            if (ModBiomes.isFullyOvergrown(biome)) continue;
            flowConvertInto(level, pos, targetKey(level, pos, classifyTerrain(biome),
                    OvergrowthVariant.Stage.OVERGROWN), seen, touched, changed);
            forced.add(pos);
        }
        finishResend(level, touched);
        if (!forced.isEmpty()) {
            // The overworld records in PhaseData; every other dimension records in NetherLedger.
            if (level.m_46472_() == Level.f_46428_) {
                PhaseData.get(level).markOvergrownChunks(level, forced);
            } else {
                NetherLedger.record(level, forced);
            }
        }
        return forced.size();
    }

    /**
     * Repaints with edge flow, then records the chunk if the key is a fully overgrown one.
     */
    private static void convertTo(ServerLevel level, ChunkAccess chunk,
                                  net.minecraft.resources.ResourceKey<Biome> key) {
        flowConvert(level, chunk.m_7697_(), key, null);
        recordOvergrownChunk(level, chunk.m_7697_(), key);
    }

    /**
     * Only fully overgrown keys are recorded: the overworld in PhaseData, any other dimension in
     * NetherLedger.
     */
    private static void recordOvergrownChunk(ServerLevel level, ChunkPos pos,
                                             net.minecraft.resources.ResourceKey<Biome> key) {
        if (level.m_46472_() != Level.f_46428_) {
            if (ModBiomes.isFullyOvergrownKey(key)) NetherLedger.record(level, List.of(pos));
            return;
        }
        if (ModBiomes.isFullyOvergrownKey(key)) {
            PhaseData.get(level).markOvergrownChunk(level, pos);
        }
    }

    /**
     * Smoothing needs both the flag and a noise width above a tiny epsilon; with a width near zero
     * every seam band would be empty.
     */
    private static boolean edgeSmoothingEnabled() {
        return OvergrownVegetationConfig.COMMON.overgrownBiomeEdgeSmoothing.get()
                && OvergrownVegetationConfig.COMMON.overgrownBiomeEdgeNoise.get() > 1.0e-4;
    }

    /**
     * Single-chunk flow conversion with fresh dedupe collections, queued for resend when done.
     */
    private static void flowConvert(ServerLevel level, ChunkPos start,
                                    net.minecraft.resources.ResourceKey<Biome> key,
                                    @Nullable it.unimi.dsi.fastutil.longs.LongSet alsoExcluded) {
        List<ChunkAccess> touched = new java.util.ArrayList<>();
        flowConvertInto(level, start, key, alsoExcluded, touched,
                new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
        finishResend(level, touched);
    }

    /**
     * Repaints the start chunk, then repaints loaded overgrown neighbours with their own biome
     * so their seams follow the new edge.
     */
    private static void flowConvertInto(ServerLevel level, ChunkPos start,
                                        net.minecraft.resources.ResourceKey<Biome> key,
                                        @Nullable it.unimi.dsi.fastutil.longs.LongSet alsoExcluded,
                                        List<ChunkAccess> touched,
                                        it.unimi.dsi.fastutil.longs.LongSet changed) {
        // If the start chunk did not change, its neighbours are left alone too.
        if (!repaintChunk(level, start, key, alsoExcluded)) return;
        addChanged(level, start, touched, changed);

        for (Direction dir : HORIZONTAL) {
            int x = start.f_45578_ + dir.m_122429_();
            int z = start.f_45579_ + dir.m_122431_();
            if (alsoExcluded != null && alsoExcluded.contains(ChunkPos.m_45589_(x, z))) continue;
            // Unloaded neighbours are skipped rather than loaded.
            if (level.m_7726_().m_7131_(x, z) == null) continue;

            net.minecraft.resources.ResourceKey<Biome> neighborKey =
                    biomeKeyAt(level, (x << 4) + 8, (z << 4) + 8);
            // Only overgrown neighbours are repainted, with their own key; this reruns decideQuart
            // on their border so their side reacts to the new biome here.
            if (neighborKey != null && ModBiomes.isOvergrownKey(neighborKey)
                    && repaintChunk(level, new ChunkPos(x, z), neighborKey, null)) {
                addChanged(level, new ChunkPos(x, z), touched, changed);
            }
        }
    }

    private static void addChanged(ServerLevel level, ChunkPos pos,
                                   List<ChunkAccess> touched,
                                   it.unimi.dsi.fastutil.longs.LongSet changed) {
        // changed dedupes by packed position, so a chunk reached twice lands in touched once.
        if (changed.add(pos.m_45588_())) {
            touched.add(level.m_6325_(pos.f_45578_, pos.f_45579_));
        }
    }

    /**
     * Per-dimension queue of packed chunk positions waiting for a biome resend; the linked set
     * drops duplicates and keeps insertion order. Written by finishResend, drained by
     * onServerTickEnd.
     */
    private static final java.util.Map<ResourceKey<Level>,
            it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet> PENDING_RESEND = new java.util.HashMap<>();

    /**
     * Regenerates every biome in the chunk from the chunk generator's biome source, discarding
     * painted overgrowth, then flags the chunk and queues it for resend.
     */
    public static void restoreOriginal(ServerLevel level, LevelChunk chunk) {
        chunk.m_183442_(level.m_7726_().m_8481_().m_62218_(),
                level.m_7726_().m_214994_().m_224579_());
        chunk.m_8092_(true);
        finishResend(level, List.of(chunk));
    }

    /**
     * Unlike repaintChunk, every quart at every height gets the key, with no smoothing, no
     * neighbour flow and no change check; the chunk is always queued.
     */
    public static void paintWhole(ServerLevel level, LevelChunk chunk,
                                  net.minecraft.resources.ResourceKey<Biome> key) {
        Holder.Reference<Biome> biome = level.m_9598_()
                .m_175515_(Registries.f_256952_).m_246971_(key);
        chunk.m_183442_((x, y, z, sampler) -> biome, level.m_7726_().m_214994_().m_224579_());
        chunk.m_8092_(true);
        finishResend(level, List.of(chunk));
    }

    // Queues the chunks so their biomes are resent to clients at the end of the server tick
    private static void finishResend(ServerLevel level, List<ChunkAccess> touched) {
        if (touched.isEmpty()) return;
        var pending = PENDING_RESEND.computeIfAbsent(level.m_46472_(),
                key -> new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet());
        for (ChunkAccess access : touched) {
            pending.add(access.m_7697_().m_45588_());
        }
    }

    @SubscribeEvent
    public static void onServerTickEnd(ServerTickEvent.Post event) {
        if (PENDING_RESEND.isEmpty()) return;
        for (var entry : PENDING_RESEND.entrySet()) {
            ServerLevel level = event.getServer().m_129880_(entry.getKey());
            if (level == null) continue;
            List<LevelChunk> loaded = new java.util.ArrayList<>(entry.getValue().size());
            for (var it = entry.getValue().iterator(); it.hasNext(); ) {
                long packed = it.nextLong();
                LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
                if (chunk != null) loaded.add(chunk);
            }
            if (!loaded.isEmpty()) {
                level.m_7726_().f_8325_.m_274524_(loaded);
            }
        }
        PENDING_RESEND.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        PENDING_RESEND.clear();
        NETHER_LAST_SCAN.clear();
    }

    /**
     * Decides one biome per quart column (4x4 per chunk), then writes that choice at every height.
     * Returns true only if the chunk was rewritten.
     */
    private static boolean repaintChunk(ServerLevel level, ChunkPos pos,
                                        net.minecraft.resources.ResourceKey<Biome> key,
                                        @Nullable it.unimi.dsi.fastutil.longs.LongSet alsoExcluded) {
        LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> target = registry.m_246971_(key);
        boolean smooth = edgeSmoothingEnabled();
        double maxOffset = smooth ? OvergrownVegetationConfig.COMMON.overgrownBiomeEdgeNoise.get() : 0.0;
        long seed = level.m_7328_();
        int baseX = net.minecraft.core.QuartPos.m_175400_(pos.m_45604_());
        int baseZ = net.minecraft.core.QuartPos.m_175400_(pos.m_45605_());
        // Quart height of level.m_5736_(); it is used only to read the current biomes for the
        // change test.
        int y = net.minecraft.core.QuartPos.m_175400_(level.m_5736_());

        net.minecraft.resources.ResourceKey<Biome>[] neighborKeys = smooth ? newKeyArray() : null;
        boolean[] neighborExcluded = smooth ? new boolean[HORIZONTAL.length] : null;
        // Neighbour keys come from loaded chunks only; an unloaded neighbour gives null, which
        // decideQuart treats as non-overgrown.
        if (smooth) {
            for (int i = 0; i < HORIZONTAL.length; i++) {
                Direction dir = HORIZONTAL[i];
                int nx = pos.f_45578_ + dir.m_122429_();
                int nz = pos.f_45579_ + dir.m_122431_();
                neighborExcluded[i] = alsoExcluded != null && alsoExcluded.contains(ChunkPos.m_45589_(nx, nz));
                neighborKeys[i] = level.m_7726_().m_7131_(nx, nz) != null
                        ? biomeKeyAt(level, (nx << 4) + 8, (nz << 4) + 8)
                        : null;
            }
        }

        // A null entry keeps the biome the chunk already has in that quart column
        Holder<Biome>[][] decided = newHolderGrid();
        // The change test looks only at that one quart layer; if no column differs there, nothing
        // is written or queued, even if other heights differ.
        boolean anyChange = false;
        for (int ix = 0; ix < 4; ix++) {
            for (int iz = 0; iz < 4; iz++) {
                Holder<Biome> out = smooth
                        ? decideQuart(registry, pos, key, target, neighborKeys, neighborExcluded,
                        ix, iz, maxOffset, seed) : target;
                decided[ix][iz] = out;
                Holder<Biome> current = chunk.m_203495_(baseX + ix, y, baseZ + iz);
                if (!sameBiome(current, out != null ? out : current)) anyChange = true;
            }
        }
        if (!anyChange) return false;

        // The resolver receives quart coordinates; a chunk starting at block x 32 has baseX 8, so
        // ix runs from 0 to 3.
        chunk.m_183442_((qx, qy, qz, sampler) -> {
            int ix = qx - baseX;
            int iz = qz - baseZ;
            // Quarts outside this chunk's 4x4 grid keep their existing biome.
            if (ix < 0 || ix > 3 || iz < 0 || iz > 3) {
                return chunk.m_203495_(qx, qy, qz);
            }
            Holder<Biome> out = decided[ix][iz];
            // A null decision keeps the biome each height already has.
            return out != null ? out : chunk.m_203495_(qx, qy, qz);
        }, level.m_7726_().m_214994_().m_224579_());
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Picks the biome for an edge quart column: inside a noisy band along each seam the
     * higher-ranked overgrown neighbour wins, a non-overgrown neighbour keeps the current biome.
     */
    @Nullable
    private static Holder<Biome> decideQuart(Registry<Biome> registry, ChunkPos pos,
                                             net.minecraft.resources.ResourceKey<Biome> key,
                                             Holder<Biome> target,
                                             net.minecraft.resources.ResourceKey<Biome>[] neighborKeys,
                                             boolean[] neighborExcluded, int ix, int iz, double maxOffset, long seed) {
        // The inner 2x2 quarts always take the target, so a seam band never reaches past the outer
        // ring.
        if (ix >= 1 && ix <= 2 && iz >= 1 && iz <= 2) return target;

        // Quart centre block. For ix 0 the west distance is 2; for ix 3 the east distance is minX
        // + 16 - (minX + 14) = 2, and the next ring in is 6.
        int bx = pos.m_45604_() + ix * 4 + 2;
        int bz = pos.m_45605_() + iz * 4 + 2;
        long mine = pos.m_45588_();
        int myRank = rankOf(key);
        Holder.Reference<Biome> winner = null;
        int winnerRank = Integer.MIN_VALUE;
        boolean shared = false;

        for (int i = 0; i < HORIZONTAL.length; i++) {
            if (neighborExcluded[i]) continue;
            Direction dir = HORIZONTAL[i];
            long other = ChunkPos.m_45589_(pos.f_45578_ + dir.m_122429_(), pos.f_45579_ + dir.m_122431_());

            int dist;
            long edge;
            long alongSeam;
            int axis;
            switch (dir) {
                case EAST -> {
                    dist = pos.m_45608_() + 1 - bx;
                    edge = pos.m_45608_() + 1;
                    alongSeam = bz;
                    axis = 0;
                }
                case WEST -> {
                    dist = bx - pos.m_45604_();
                    edge = pos.m_45604_();
                    alongSeam = bz;
                    axis = 0;
                }
                case SOUTH -> {
                    dist = pos.m_45609_() + 1 - bz;
                    edge = pos.m_45609_() + 1;
                    alongSeam = bx;
                    axis = 1;
                }
                default -> {
                    dist = bz - pos.m_45605_();
                    edge = pos.m_45605_();
                    alongSeam = bx;
                    axis = 1;
                }
            }
            // Beyond maxOffset no noise value can reach this quart.
            if (dist > maxOffset) continue;

            net.minecraft.resources.ResourceKey<Biome> neighbor = neighborKeys[i];
            // A neighbour with the same key needs no seam.
            if (neighbor == key) continue;

            // Band width is maxOffset times the noise; with maxOffset 8 and noise 0.5 it is 4, so
            // a quart 2 blocks from the seam is inside and one 6 blocks away is not. The neighbour
            // computes the same edge, alongSeam and axis for its side, so both chunks see the same
            // band.
            if (dist >= maxOffset * seamNoise01(edge, alongSeam, axis, seed)) continue;

            // A null or non-overgrown neighbour inside the band makes the quart keep its current
            // biome, unless another neighbour wins.
            boolean sharesNoSeam = neighbor != null && ModBiomes.isOvergrownKey(neighbor);
            if (!sharesNoSeam) {
                shared = true;
                continue;
            }

            int theirRank = rankOf(neighbor);
            boolean neighborWins;
            // The higher rank wins. On equal ranks the chunk with the larger packed position keeps
            // its biome, so only one side of a seam takes the other's; for example, both at rank 1
            // with mine smaller means the neighbour wins.
            if (myRank != theirRank) {
                neighborWins = myRank < theirRank;
            } else {
                neighborWins = mine < other;
            }
            // Among several winning neighbours the highest rank wins; on a tie the first in
            // HORIZONTAL order stays, since the comparison is strict.
            if (neighborWins && theirRank > winnerRank) {
                winnerRank = theirRank;
                winner = registry.m_246971_(neighbor);
            }
        }

        if (winner != null) return winner;
        if (shared) return null;
        return target;
    }

    /**
     * Fully overgrown ranks 2, other overgrown 1, and anything else or null 0.
     */
    private static int rankOf(@Nullable net.minecraft.resources.ResourceKey<Biome> key) {
        if (key == null) return 0;
        if (ModBiomes.isFullyOvergrownKey(key)) return 2;
        if (ModBiomes.isOvergrownKey(key)) return 1;
        return 0;
    }

    @Nullable
    private static net.minecraft.resources.ResourceKey<Biome> biomeKeyAt(ServerLevel level, int x, int z) {
        return level.m_204166_(new BlockPos(x, level.m_5736_(), z)).m_203543_().orElse(null);
    }

    /**
     * Holders are compared by identity, then by key; an unkeyed a matches only itself.
     */
    private static boolean sameBiome(Holder<Biome> a, Holder<Biome> b) {
        if (a == b) return true;
        net.minecraft.resources.ResourceKey<Biome> keyA = a.m_203543_().orElse(null);
        return keyA != null && b.m_203565_(keyA);
    }

    private static Holder<Biome>[][] newHolderGrid() {
        // Java cannot create generic arrays directly, so a raw array is created and returned as
        // the typed grid.
        return new Holder[4][4];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static net.minecraft.resources.ResourceKey<Biome>[] newKeyArray() {
        return new net.minecraft.resources.ResourceKey[HORIZONTAL.length];
    }

    /**
     * This order fixes the neighbour array indexes shared by repaintChunk and decideQuart, and the
     * tie order in decideQuart.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    // Smooth seed-dependent noise along a chunk seam, mapped to [0, 1]
    private static double seamNoise01(long a, long b, int axis, long worldSeed) {
        // s1 mixes the low 16 seed bits with the axis; s2 mixes the seam position a with the next
        // 16 bits, so different seams get different curves along b.
        double s1 = ((worldSeed & 0xFFFFL) * 0.000191) + axis * 3.17;
        double s2 = a * 0.00047 + ((worldSeed >>> 16 & 0xFFFFL) * 0.00011);
        double value = Math.sin(b * 0.0973 + s2 + s1)
                + 0.45 * Math.sin(b * 0.211 - s2 * 1.7 + s1 * 2.0)
                + 0.18 * Math.sin(b * 0.487 + s2 * 0.6 + s1 * 0.5);
        // 1.63 is the sum of the amplitudes 1 + 0.45 + 0.18, so value / 1.63 stays within [-1, 1];
        // the clamp bounds it, and the result maps to [0, 1], with 0 giving 0.5.
        return 0.5 + 0.5 * Math.max(-1.0, Math.min(1.0, value / 1.63));
    }

    /**
     * Static utility; the constructor only blocks instantiation.
     */
    private OvergrownBiomeConverter() {
    }

}
