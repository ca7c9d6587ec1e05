/*
 * Removes plant-like blocks that lose their support when a nearby block changes. Each removed
 * block is set to the state given by m_60819_().m_76188_(). clearAround floods outward from one
 * source position, with a cap of 256 removals. clearUnanchored groups the plant-like neighbours of
 * a set of blocker positions into clusters and deletes only the clusters that touch no anchor.
 * Both paths share isPlantLike, whose per-block results are cached in a concurrent map that is
 * emptied on TagsUpdatedEvent because the check reads a block tag. Both also share readable, which
 * rejects positions whose own chunk, or the neighbour chunk across a section edge, is not loaded.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TwistingVinesBlock;
import net.minecraft.world.level.block.TwistingVinesPlantBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WeepingVinesBlock;
import net.minecraft.world.level.block.WeepingVinesPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StrandedPlants {
    /**
     * Upper bound on removals per clearAround call; both loops stop once it is reached.
     */
    private static final int MAX_CLEARED = 256;
    private static final int FLAGS = 50;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Cache for isPlantLike keyed by block; concurrent because lookups may come from several
     * threads.
     */
    private static final Map<Block, Boolean> PLANT_LIKE = new ConcurrentHashMap<>();

    public static int clearAround(LevelAccessor accessor, BlockPos source) {
        if (!(accessor instanceof ServerLevel level)) return 0;
        // Returns 0 at once for non-server accessors or when the source's section cannot hold any
        // candidate.
        if (nothingToClear(level, source)) return 0;

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(source.m_7949_());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        LevelChunk cached = null;
        int cleared = 0;
        // Breadth-first walk: each removed position is queued so that its own neighbours are
        // checked in turn.
        while (!queue.isEmpty() && cleared < MAX_CLEARED) {
            BlockPos current = queue.poll();
            for (Direction dir : DIRECTIONS) {
                cursor.m_122159_(current, dir);
                if (cursor.m_123342_() < level.m_141937_() || cursor.m_123342_() >= level.m_151558_()) continue;
                int chunkX = cursor.m_123341_() >> 4;
                int chunkZ = cursor.m_123343_() >> 4;
                // The chunk is fetched again only when a neighbour falls in a different column
                // than the last one. A null chunk skips that neighbour and leaves the cache empty,
                // so the next neighbour fetches again.
                if (cached == null || cached.m_7697_().f_45578_ != chunkX || cached.m_7697_().f_45579_ != chunkZ) {
                    cached = level.m_7726_().m_7131_(chunkX, chunkZ);
                    if (cached == null) continue;
                }
                BlockState state = cached.m_8055_(cursor);
                // Air, blocks with a block entity and non-plant blocks are never removed, and they
                // do not stop the walk from other positions.
                if (state.m_60795_() || state.m_155947_() || !isPlantLike(state)) continue;
                if (!readable(level, cursor)) continue;
                // Plants hanging from or standing on the source block go regardless; others only if they can no longer survive.
                if (!(current.equals(source) && growsFrom(state, dir)) && state.m_60710_(level, cursor)) continue;
                level.m_7731_(cursor, state.m_60819_().m_76188_(), FLAGS);
                queue.add(cursor.m_7949_());
                cleared++;
                if (cleared >= MAX_CLEARED) break;
            }
        }
        return cleared;
    }

    /**
     * Returns true only when the source lies strictly inside its 16-block section on all three
     * axes and the section reports no mayBeStranded state; every neighbour then shares that
     * section. For example, source (5,70,9) has local coordinates (5,6,9), so the section is
     * checked, but (16,70,9) has inX 0, so this returns false and the full walk runs.
     */
    private static boolean nothingToClear(ServerLevel level, BlockPos source) {
        int inX = source.m_123341_() & 15;
        int inY = source.m_123342_() & 15;
        int inZ = source.m_123343_() & 15;
        if (inX == 0 || inX == 15 || inY == 0 || inY == 15 || inZ == 0 || inZ == 15) return false;
        LevelChunk chunk = level.m_7726_().m_7131_(source.m_123341_() >> 4, source.m_123343_() >> 4);
        if (chunk == null) return false;
        int index = chunk.m_151564_(source.m_123342_());
        // A section index outside the chunk's range also falls back to the full walk.
        if (index < 0 || index >= chunk.m_151559_()) return false;
        return !chunk.m_183278_(index).m_63002_(StrandedPlants::mayBeStranded);
    }

    /**
     * Clusters larger than this are treated as anchored and kept.
     */
    private static final int MAX_CLUSTER = 512;

    // Removes plant clusters next to the given positions that are no longer attached to any solid block.
    public static int clearUnanchored(ServerLevel level, LongSet blockers) {
        // Holds every position already explored from any seed, so a cluster touching several
        // blockers is walked only once.
        LongOpenHashSet walked = new LongOpenHashSet();
        BlockPos.MutableBlockPos seedPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos spreadPos = new BlockPos.MutableBlockPos();
        int total = 0;
        for (LongIterator it = blockers.iterator(); it.hasNext(); ) {
            long blocker = it.nextLong();
            for (Direction dir : DIRECTIONS) {
                seedPos.m_122188_(blocker).m_122173_(dir);
                long packed = seedPos.m_121878_();
                // Blocker positions are neither seeds nor cluster members, and they do not anchor
                // anything.
                if (blockers.contains(packed) || walked.contains(packed)) continue;
                if (!looseDecoration(level, seedPos)) continue;
                LongArrayList cluster = new LongArrayList();
                ArrayDeque<Long> queue = new ArrayDeque<>();
                queue.add(packed);
                cluster.add(packed);
                LongOpenHashSet visited = new LongOpenHashSet();
                visited.add(packed);
                boolean anchored = false;
                while (!queue.isEmpty() && !anchored) {
                    long current = queue.poll();
                    for (Direction spreadDir : DIRECTIONS) {
                        spreadPos.m_122188_(current).m_122173_(spreadDir);
                        long key = spreadPos.m_121878_();
                        if (blockers.contains(key)) continue;
                        // Unreadable positions count as anchors, so unloaded terrain never causes
                        // a removal.
                        if (!readable(level, spreadPos)) { anchored = true; break; }
                        BlockState here = level.m_8055_(spreadPos);
                        // Air, liquids and f_152480_ are passed through without joining the
                        // cluster or anchoring it.
                        if (here.m_60795_() || here.m_60734_() instanceof LiquidBlock || here.m_60713_(Blocks.f_152480_)) continue;
                        // Any block with a block entity, or any non-plant block, anchors the whole
                        // cluster.
                        if (here.m_155947_() || !isPlantLike(here)) { anchored = true; break; }
                        if (visited.add(key)) {
                            cluster.add(key);
                            queue.add(key);
                            if (cluster.size() > MAX_CLUSTER) { anchored = true; break; }
                        }
                    }
                }
                // Anchored clusters are also added, so seeds inside them are not walked again.
                walked.addAll(visited);
                if (anchored) continue;
                // For example, if a blocker below a lone flower is the only solid neighbour, the
                // flower's cluster is {flower}, which is unanchored, so it is removed and total
                // becomes 1. A vine touching stone is anchored and stays.
                for (int i = 0; i < cluster.size(); i++) {
                    seedPos.m_122188_(cluster.getLong(i));
                    BlockState there = level.m_8055_(seedPos);
                    level.m_7731_(seedPos, there.m_60819_().m_76188_(), FLAGS);
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * A seed must be readable and plant-like, and it excludes f_152480_ just as the spread step
     * does.
     */
    private static boolean looseDecoration(ServerLevel level, BlockPos pos) {
        if (!readable(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60713_(Blocks.f_152480_)
                && !state.m_155947_() && isPlantLike(state);
    }

    /**
     * dir points from the source to the plant. DOWN therefore means the plant hangs beneath the
     * source, and UP means it stands on top; every other direction returns false.
     */
    private static boolean growsFrom(BlockState state, Direction neighbour) {
        Block block = state.m_60734_();
        if (neighbour == Direction.DOWN) {
            return block instanceof CaveVines
                    || block instanceof HangingRootsBlock
                    || block instanceof SporeBlossomBlock
                    || block instanceof WeepingVinesBlock
                    || block instanceof WeepingVinesPlantBlock;
        }
        if (neighbour == Direction.UP) {
            return block instanceof TwistingVinesBlock
                    || block instanceof TwistingVinesPlantBlock
                    || block instanceof BigDripleafBlock
                    || block instanceof BigDripleafStemBlock;
        }
        return false;
    }

    /**
     * The same test as looseDecoration without the readability or f_152480_ checks, used for
     * whole-section scans.
     */
    private static boolean mayBeStranded(BlockState state) {
        return !state.m_60795_() && !state.m_155947_() && isPlantLike(state);
    }

    /**
     * Tries a plain get first and computes and stores the result only on a miss.
     */
    static boolean isPlantLike(BlockState state) {
        Boolean cached = PLANT_LIKE.get(state.m_60734_());
        return cached != null ? cached : PLANT_LIKE.computeIfAbsent(state.m_60734_(),
                StrandedPlants::computePlantLike);
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        PLANT_LIKE.clear();
    }

    /**
     * Checked in order: the block tag, then the listed plant classes, then, for this mod's blocks
     * only, no block entity and a false m_60838_ at the origin of an empty getter. Blocks from
     * other namespaces that match none of these return false.
     */
    private static boolean computePlantLike(Block block) {
        if (block.m_49966_().m_204336_(BlockTags.f_278394_)) return true;
        if (block instanceof BushBlock
                || block instanceof SugarCaneBlock
                || block instanceof CactusBlock
                || block instanceof BambooStalkBlock
                || block instanceof BambooSaplingBlock
                || block instanceof GrowingPlantBlock
                || block instanceof VineBlock
                || block instanceof MultifaceBlock
                || block instanceof CocoaBlock
                || block instanceof CarpetBlock
                || block instanceof SporeBlossomBlock
                || block instanceof HangingRootsBlock
                || block instanceof BigDripleafBlock
                || block instanceof BigDripleafStemBlock
                || block instanceof ChorusPlantBlock
                || block instanceof ChorusFlowerBlock) {
            return true;
        }
        if (!"overgrown_vegetation".equals(BuiltInRegistries.f_256975_.m_7981_(block).m_135827_())) return false;
        BlockState probe = block.m_49966_();
        return !probe.m_155947_() && !probe.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * Needs a valid height and a loaded chunk, and at a column edge also the chunk across that
     * edge. For example, x=31 gives chunk 1 and inX 15, so chunk 2 must also be loaded; x=-1 gives
     * chunk -1 and inX 15, so chunk 0 is needed.
     */
    private static boolean readable(ServerLevel level, BlockPos pos) {
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return false;
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        if (!LoadedChunks.loaded(level, chunkX, chunkZ)) return false;
        int inX = pos.m_123341_() & 15;
        int inZ = pos.m_123343_() & 15;
        if (inX == 0 && !LoadedChunks.loaded(level, chunkX - 1, chunkZ)) return false;
        if (inX == 15 && !LoadedChunks.loaded(level, chunkX + 1, chunkZ)) return false;
        if (inZ == 0 && !LoadedChunks.loaded(level, chunkX, chunkZ - 1)) return false;
        if (inZ == 15 && !LoadedChunks.loaded(level, chunkX, chunkZ + 1)) return false;
        return true;
    }

    private StrandedPlants() {
    }
}
