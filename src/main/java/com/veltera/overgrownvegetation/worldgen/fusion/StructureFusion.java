package com.veltera.overgrownvegetation.worldgen.fusion;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Structure protection — deciding where we neither paint nor plant.
 *
 * <p>Every site is kept as a list of its pieces, and protections reason about those pieces only,
 * so open ground inside a large structure is not protected as a whole.</p>
 *
 * <p>{@link #state} returns a three-valued answer: free, protected, or unknown because a chunk
 * could not be read. Callers treat unknown as not free.</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StructureFusion {

    /**
     * Holds only static state and helpers; never instantiated.
     */
    private StructureFusion() {
    }

    /** Structures ignored by protection. */
    public static final TagKey<Structure> EXCLUDED = TagKey.m_203882_(
            Registries.f_256944_, OvergrownVegetation.id("fusion_excluded"));

    /** Coarse size bucket for tuning tables. */
    public enum SizeClass {
        SMALL, MEDIUM, LARGE
    }

    /**
     * One generated site: a whole structure start and the pieces kept for protection.
     *
     * <p>{@linkplain Site#pieces} exclude pieces buried below the surface.
     * {@linkplain Site#complete} records whether every piece's surface could be read; an
     * incomplete site is rebuilt once {@link #REBUILD_TICKS} have passed.</p>
     */
    public record Site(ResourceLocation id, BoundingBox whole, BoundingBox surfaceWhole,
                       BoundingBox[] pieces, SizeClass wholeClass, boolean complete,
                       long builtTick) {
    }

    /** A protected piece together with the size classes of the piece and its site. */
    public record Hit(Site site, BoundingBox piece, SizeClass pieceClass) {
        public SizeClass wholeClass() {
            return site.wholeClass;
        }
    }

    /** Pieces found near an area, and whether any chunk there could not be read. */
    public record Query(boolean unknown, List<Hit> hits) {
        public boolean clear() {
            return !unknown && hits.isEmpty();
        }
    }

    /** One structure start: the structure and its packed start chunk. */
    private record SiteKey(Structure structure, long start) {
    }

    /**
     * complete is false while any listed site still has a piece whose surface could not be read.
     */
    private record ChunkEntry(Site[] sites, boolean complete, long builtTick) {
    }

    private static final Site[] NO_SITES = new Site[0];
    private static final ChunkEntry EMPTY = new ChunkEntry(NO_SITES, true, 0);

    /**
     * Caches are keyed per dimension, because chunk coordinates repeat across levels.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<ChunkEntry>> CHUNKS =
            new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<SiteKey, Site>> SITES = new HashMap<>();

    /** Ticks before an incomplete entry or site is rebuilt. */
    private static final long REBUILD_TICKS = 100;

    /* ----- config ------------------------------------------------------------------------ */

    public static FusionTable table() {
        return DesignData.organs().fusion;
    }

    /* ----- the three-valued question ----------------------------------------------------- */

    /** Not protected; free to paint. */
    public static final int NONE = 0;
    /** Inside or within the piece margin of built geometry; leave it untouched. */
    public static final int PROTECTED = 1;
    /** Protection data is missing; leave it untouched too. */
    public static final int UNKNOWN = -1;

    /**
     * Is this block free to paint?
     *
     * <p>Only an answer of {@link #NONE} means yes. Every piece is grown by the table's piece
     * margin on all sides, so the band around a piece is protected as well.</p>
     */
    public static int state(ServerLevel level, BlockPos pos) {
        FusionTable table = table();
        if (!table.enabled) {
            return NONE;
        }
        int margin = table.pieceMargin;
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();

        // Arithmetic shift floors negative coordinates to the enclosing chunk, so x = -1 maps to
        // chunk -1, not 0. With margin 5 and x = 20, the scan covers chunks 0 to 1, because the
        // grown band crosses the chunk border at 16.
        int cx0 = (x - margin) >> 4;
        int cx1 = (x + margin) >> 4;
        int cz0 = (z - margin) >> 4;
        int cz1 = (z + margin) >> 4;

        boolean unknown = false;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                ChunkEntry entry = entry(level, cx, cz);
                if (entry == null) {
                    unknown = true;
                    continue;
                }
                for (Site site : entry.sites) {
                    for (BoundingBox piece : site.pieces) {
                        // Piece bounds are inclusive and grown by the margin on all six faces.
                        // With margin 2, a piece whose x runs 10 to 20 protects x 8 to 22.
                        if (x >= piece.m_162395_() - margin && x <= piece.m_162399_() + margin
                         && y >= piece.m_162396_() - margin && y <= piece.m_162400_() + margin
                         && z >= piece.m_162398_() - margin && z <= piece.m_162401_() + margin) {
                            return PROTECTED;
                        }
                    }
                }
            }
        }
        // A hit in a readable chunk returns PROTECTED at once, so UNKNOWN is reported only when
        // nothing readable was hit.
        return unknown ? UNKNOWN : NONE;
    }

    /**
     * True when the position is protected or unknown. Always false off the server thread.
     */
    public static boolean blocks(LevelAccessor level, BlockPos pos) {
        // Caches and chunk lookups are only touched on the server thread. Any other caller is told
        // the position is not blocked.
        if (!(level instanceof ServerLevel server) || !server.m_7654_().m_18695_()) {
            return false;
        }
        return state(server, pos) != NONE;
    }

    /**
     * The guard for anything that <em>writes</em> into the world.
     *
     * <p>An unknown position always keeps out. A protected position keeps out only when it
     * holds a block that is neither air nor replaceable, or holds fluid.</p>
     */
    public static boolean keepsOut(LevelAccessor level, BlockPos pos) {
        // Off the server thread this defers to blocks, which answers false there.
        if (!(level instanceof ServerLevel server) || !server.m_7654_().m_18695_()) {
            return blocks(level, pos);
        }
        int state = state(server, pos);
        if (state == NONE) {
            return false;
        }
        if (state == UNKNOWN) {
            return true;
        }
        BlockState current = level.m_8055_(pos);
        // The && pair binds first. A protected position keeps out when it holds a solid,
        // non-replaceable block, or when it holds any fluid whatever the block.
        return !current.m_60795_() && !current.m_247087_() || !current.m_60819_().m_76178_();
    }

    /**
     * UNKNOWN answers false here, unlike blocks and keepsOut.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return state(level, pos) == PROTECTED;
    }

    /** The site and piece containing a position, or null. */
    @Nullable
    public static Hit at(ServerLevel level, BlockPos pos) {
        // Only the position's own chunk is read, with no margin and no enabled check. A chunk that
        // cannot be read returns null, the same as no piece.
        ChunkEntry entry = entry(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (entry == null) {
            return null;
        }
        for (Site site : entry.sites) {
            for (BoundingBox piece : site.pieces) {
                if (piece.m_71051_(pos)) {
                    return new Hit(site, piece, pieceClass(piece));
                }
            }
        }
        return null;
    }

    /**
     * The sites on one chunk: empty when protection is disabled, null when the chunk cannot be
     * read.
     */
    @Nullable
    public static Site[] sitesAt(ServerLevel level, int cx, int cz) {
        // When disabled this returns an empty array, never null, so null always means the chunk
        // could not be read.
        if (!table().enabled) {
            return NO_SITES;
        }
        ChunkEntry entry = entry(level, cx, cz);
        return entry == null ? null : entry.sites;
    }

    public static List<Hit> hits(Site site) {
        List<Hit> hits = new ArrayList<>(site.pieces.length);
        for (BoundingBox piece : site.pieces) {
            hits.add(new Hit(site, piece, pieceClass(piece)));
        }
        return hits;
    }

    /* ----- explicit piece lists ---------------------------------------------------------- */

    /** Find pieces intersecting an area grown by the piece margin. */
    public static Query near(ServerLevel level, BoundingBox area) {
        FusionTable table = table();
        if (!table.enabled) {
            // When disabled, the query reports clear.
            return new Query(false, List.of());
        }
        BoundingBox scope = area.m_191961_(table.pieceMargin);
        boolean unknown = false;
        List<Hit> hits = new ArrayList<>();
        // A piece reached through several chunks' entries is listed only once.
        Set<BoundingBox> seen = new HashSet<>();
        for (int cx = scope.m_162395_() >> 4; cx <= scope.m_162399_() >> 4; cx++) {
            for (int cz = scope.m_162398_() >> 4; cz <= scope.m_162401_() >> 4; cz++) {
                ChunkEntry entry = entry(level, cx, cz);
                if (entry == null) {
                    unknown = true;
                    continue;
                }
                for (Site site : entry.sites) {
                    for (BoundingBox piece : site.pieces) {
                        if (piece.m_71049_(scope) && seen.add(piece)) {
                            hits.add(new Hit(site, piece, pieceClass(piece)));
                        }
                    }
                }
            }
        }
        return new Query(unknown, hits);
    }

    /**
     * True when any known piece comes within {@code radius} blocks of a column, measured
     * horizontally.
     */
    public static boolean anyNear(ServerLevel level, int x, int z, double radius) {
        if (!table().enabled) {
            return false;
        }
        // Rounding up makes the search box cover the whole circle. A radius of 2.5 searches 3
        // blocks each way before the exact distance test.
        int reach = (int) Math.ceil(radius);
        // The box spans the level's full height range, so only horizontal distance decides.
        Query query = near(level, new BoundingBox(x - reach, level.m_141937_(),
                z - reach, x + reach, level.m_151558_(), z + reach));
        double limit = radius * radius;
        for (Hit hit : query.hits) {
            BoundingBox piece = hit.piece;
            // This is the distance from the column to the nearest edge, and 0 inside the piece.
            // For a piece with x from 10 to 20, x = 25 gives dx = 5 and x = 15 gives 0.
            double dx = Math.max(0, Math.max(piece.m_162395_() - x, x - piece.m_162399_()));
            double dz = Math.max(0, Math.max(piece.m_162398_() - z, z - piece.m_162401_()));
            if (dx * dx + dz * dz <= limit) {
                return true;
            }
        }
        return false;
    }

    /* ----- the ground that a volume test cannot tell apart -------------------------------- */

    /** Natural ground by tag or block, this mod's cover blocks, or anything holding fluid. */
    public static boolean isTerrain(BlockState state) {
        // Fluid counts as terrain whatever the block is.
        return state.m_204336_(BlockTags.f_144274_)
            || state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(BlockTags.f_13029_)
            || state.m_60713_(Blocks.f_49994_)
            || state.m_60713_(Blocks.f_152481_)
            || state.m_60713_(Blocks.f_50093_)
            || state.m_204336_(BlockTags.f_144279_)
            || state.m_204336_(BlockTags.f_13035_)
            || state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
            || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
            || state.m_60713_(ModBlocks.OVERGROWN_STONE.get())
            || !state.m_60819_().m_76178_();                // anything holding fluid
    }

    /** Size class of one piece, by its largest span. */
    public static SizeClass pieceClass(BoundingBox piece) {
        FusionTable table = table();
        int span = span(piece);
        // Thresholds are inclusive: a span equal to pieceLargeSpan is LARGE.
        if (span >= table.pieceLargeSpan) {
            return SizeClass.LARGE;
        }
        return span >= table.pieceMediumSpan ? SizeClass.MEDIUM : SizeClass.SMALL;
    }

    /**
     * Size class of a whole site: large by span or by horizontal area, otherwise medium or
     * small by span.
     */
    public static SizeClass wholeClass(BoundingBox box) {
        FusionTable table = table();
        int span = span(box);
        // The product is taken in long so that a very wide box cannot overflow int.
        long area = (long) box.m_71056_() * box.m_71058_();
        if (span >= table.wholeLargeSpan || area >= table.wholeLargeArea) {
            return SizeClass.LARGE;
        }
        return span >= table.wholeMediumSpan ? SizeClass.MEDIUM : SizeClass.SMALL;
    }

    public static int span(BoundingBox box) {
        // The largest of the two horizontal spans and the vertical span.
        return Math.max(Math.max(box.m_71056_(), box.m_71058_()), box.m_71057_());
    }

    /**
     * A lookup snapshot for hot paths that ask many questions around one region. The chunks
     * in the captured window are read once, and the question is answered with the same rule
     * {@link #state} uses; lookups outside the window count as unknown and are counted in
     * {@link #misses}.
     */
    public static final class Protect {
        private final boolean enabled;
        private final int margin;
        private final int cx0, cz0, cx1, cz1;
        private final ChunkEntry[] entries;
        /**
         * misses only grows; it is never reset by this class.
         */
        public int misses; // chunk lookups that fell outside the captured window

        private Protect(boolean enabled, int margin, int cx0, int cz0, int cx1, int cz1, ChunkEntry[] entries) {
            this.enabled = enabled;
            this.margin = margin;
            this.cx0 = cx0;
            this.cz0 = cz0;
            this.cx1 = cx1;
            this.cz1 = cz1;
            this.entries = entries;
        }

        /** {@link #state} over the captured chunks. */
        public int state(int x, int y, int z) {
            if (!enabled) {
                return NONE;
            }
            int margin = this.margin;
            int gx0 = (x - margin) >> 4;
            int gx1 = (x + margin) >> 4;
            int gz0 = (z - margin) >> 4;
            int gz1 = (z + margin) >> 4;
            boolean unknown = false;
            for (int cx = gx0; cx <= gx1; cx++) {
                for (int cz = gz0; cz <= gz1; cz++) {
                    // Chunks outside the captured window are not looked up live. They count as
                    // unknown and add to misses.
                    if (cx < cx0 || cx > cx1 || cz < cz0 || cz > cz1) {
                        unknown = true;
                        misses++;
                        continue;
                    }
                    // Entries are stored cx-major. In a window 3 chunks deep in z, chunk (cx0+1,
                    // cz0+2) sits at index 1*3+2 = 5.
                    ChunkEntry entry = entries[(cx - cx0) * (cz1 - cz0 + 1) + (cz - cz0)];
                    if (entry == null) {
                        unknown = true;
                        continue;
                    }
                    for (Site site : entry.sites) {
                        for (BoundingBox piece : site.pieces) {
                            if (x >= piece.m_162395_() - margin && x <= piece.m_162399_() + margin
                             && y >= piece.m_162396_() - margin && y <= piece.m_162400_() + margin
                             && z >= piece.m_162398_() - margin && z <= piece.m_162401_() + margin) {
                                return PROTECTED;
                            }
                        }
                    }
                }
            }
            return unknown ? UNKNOWN : NONE;
        }
    }

    /**
     * Snapshot the protections over a chunk range, widened on every side by as many chunks as
     * the piece margin can reach.
     */
    public static Protect capture(ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        FusionTable table = table();
        int margin = table.pieceMargin;
        // Converts the margin to whole chunks, rounding up. Margin 0 gives 0, margin 1 to 16 gives
        // 1, and margin 17 gives 2.
        int reach = (margin + 15) >> 4;
        int cx0 = minChunkX - reach;
        int cz0 = minChunkZ - reach;
        int cx1 = maxChunkX + reach;
        int cz1 = maxChunkZ + reach;
        ChunkEntry[] entries = new ChunkEntry[(cx1 - cx0 + 1) * (cz1 - cz0 + 1)];
        // When disabled, entries stay null, but state returns NONE before reading them.
        if (table.enabled) {
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    entries[(cx - cx0) * (cz1 - cz0 + 1) + (cz - cz0)] = entry(level, cx, cz);
                }
            }
        }
        return new Protect(table.enabled, margin, cx0, cz0, cx1, cz1, entries);
    }

    /* ----- caches ------------------------------------------------------------------------ */

    /**
     * Chunks we have read before. Entries are per chunk to match the geometry.
     * A chunk we could not read is deliberately not cached, so a later visit retries.
     */
    @Nullable
    private static ChunkEntry entry(ServerLevel level, int cx, int cz) {
        // Chunk positions are packed into one long key.
        Long2ObjectOpenHashMap<ChunkEntry> chunks = CHUNKS.computeIfAbsent(
                level.m_46472_(), k -> new Long2ObjectOpenHashMap<>());
        long pos = ChunkPos.m_45589_(cx, cz);
        ChunkEntry cached = chunks.get(pos);
        long now = level.m_46467_();
        // Complete entries never expire by time; they leave the cache only on chunk unload or
        // invalidate. An incomplete entry is reused for 100 ticks and then rebuilt.
        if (cached != null && (cached.complete || now - cached.builtTick < REBUILD_TICKS)) {
            return cached;
        }

        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        if (chunk == null) {
            // A chunk that cannot be read yields null and is not cached, so callers see UNKNOWN
            // and a later call retries.
            return null;
        }
        ChunkEntry built = build(level, chunk, now);
        // A null build means some start chunk could not be read; nothing is stored, so the next
        // call rebuilds.
        if (built != null) {
            chunks.put(pos, built);
        }
        return built;
    }

    @Nullable
    private static ChunkEntry build(ServerLevel level, LevelChunk chunk, long now) {
        Map<Structure, LongSet> references = chunk.m_62769_();
        if (references.isEmpty()) {
            // EMPTY is complete, so a chunk with no structure references is cached until unload.
            return EMPTY;
        }

        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        Map<SiteKey, Site> sites = SITES.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        // Clearing drops only the shared site map. Chunk entries already built keep their own Site
        // references and stay valid.
        if (sites.size() > 8192) {
            // Keep the site cache bounded
            sites.clear();
        }

        List<Site> found = new ArrayList<>();
        boolean complete = true;
        for (Map.Entry<Structure, LongSet> reference : references.entrySet()) {
            Structure structure = reference.getKey();
            if (registry.m_263177_(structure).m_203656_(EXCLUDED)) {
                continue;
            }
            for (long packed : reference.getValue()) {
                SiteKey key = new SiteKey(structure, packed);
                Site site = sites.get(key);
                // Parsed as null, or (incomplete and at least REBUILD_TICKS old). A complete site
                // is never rebuilt here.
                if (site == null || !site.complete && now - site.builtTick >= REBUILD_TICKS) {
                    ChunkAccess owner = level.m_7726_().m_7131_(
                            ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
                    if (owner == null) {
                        return null; // retry the whole chunk later rather than publish half
                    }
                    StructureStart start = owner.m_213652_(structure);
                    // A missing or invalid start still gets a complete placeholder with no pieces,
                    // cached so the lookup is not repeated.
                    site = start != null && start.m_73603_()
                            ? site(level, registry.m_7981_(structure), start, now) : null;
                    if (site == null) {
                        site = new Site(registry.m_7981_(structure), BoundingBox.m_71044_(), BoundingBox.m_71044_(),
                                new BoundingBox[0], SizeClass.SMALL, true, now);
                    }
                    sites.put(key, site);
                }
                if (site.pieces.length == 0) {
                    continue; // no piece reaches near the surface
                }
                // The entry is complete only if every site it lists is complete. Sites skipped for
                // having no pieces do not affect this.
                complete &= site.complete;
                found.add(site);
            }
        }
        // When every site was skipped, the shared EMPTY entry stands in. That entry is complete,
        // so the chunk is not rebuilt on a timer.
        return found.isEmpty() ? EMPTY : new ChunkEntry(found.toArray(NO_SITES), complete, now);
    }

    @Nullable
    private static Site site(ServerLevel level, @Nullable ResourceLocation id,
                             StructureStart start, long now) {
        FusionTable table = table();
        List<BoundingBox> kept = new ArrayList<>();
        boolean complete = true;
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox bounds = piece.m_73547_();
            int surface = surface(level, bounds);
            // When no probe column is loaded, the piece is kept rather than dropped, and the site
            // is marked incomplete so it is rebuilt later.
            if (surface == Integer.MIN_VALUE) {
                complete = false;
            } else if (bounds.m_162400_() < surface - table.surfaceMargin) {
                continue; // buried below the surface
            }
            kept.add(bounds);
        }
        BoundingBox whole = start.m_73601_();
        // With no kept pieces, surfaceWhole falls back to the whole start box, so wholeClass still
        // has a box to measure.
        BoundingBox surfaceWhole = kept.isEmpty() ? whole
                : BoundingBox.m_162388_(kept).orElse(whole);
        return new Site(id != null ? id : OvergrownVegetation.id("unknown"), whole, surfaceWhole,
                kept.toArray(new BoundingBox[0]), wholeClass(surfaceWhole), complete, now);
    }

    /**
     * Lowest heightmap reading over a piece's centre and inner corners, or
     * {@link Integer#MIN_VALUE} when none of those columns is loaded.
     */
    private static int surface(ServerLevel level, BoundingBox piece) {
        // Probes are the centre and four corners inset by one block. The min/max clamps keep each
        // probe inside the piece, so a piece one block wide probes x 0 to 0.
        int centerX = (piece.m_162395_() + piece.m_162399_()) >> 1;
        int centerZ = (piece.m_162398_() + piece.m_162401_()) >> 1;
        int[][] probes = {
                {centerX, centerZ},
                {Math.min(piece.m_162399_(), piece.m_162395_() + 1),
                        Math.min(piece.m_162401_(), piece.m_162398_() + 1)},
                {Math.max(piece.m_162395_(), piece.m_162399_() - 1),
                        Math.min(piece.m_162401_(), piece.m_162398_() + 1)},
                {Math.min(piece.m_162399_(), piece.m_162395_() + 1),
                        Math.max(piece.m_162398_(), piece.m_162401_() - 1)},
                {Math.max(piece.m_162395_(), piece.m_162399_() - 1),
                        Math.max(piece.m_162398_(), piece.m_162401_() - 1)}
        };
        int best = Integer.MAX_VALUE;
        boolean known = false;
        for (int[] probe : probes) {
            LevelChunk chunk = level.m_7726_().m_7131_(probe[0] >> 4, probe[1] >> 4);
            if (chunk == null) {
                continue;
            }
            known = true;
            // The lowest reading is taken, so the surface test uses the lowest probed point.
            // Masking with & 15 gives the in-chunk column for negative coordinates too.
            best = Math.min(best, chunk.m_5885_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe[0] & 15, probe[1] & 15));
        }
        return known ? best : Integer.MIN_VALUE;
    }

    /** Drops every cached chunk entry and site for a level. */
    public static void invalidate(ServerLevel level) {
        CHUNKS.remove(level.m_46472_());
        SITES.remove(level.m_46472_());
    }

    /** Forgets the cached entry of an unloaded chunk. */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Long2ObjectOpenHashMap<ChunkEntry> chunks = CHUNKS.get(level.m_46472_());
            if (chunks != null) {
                // Only the chunk entry is dropped. Sites remain shared in the level's site map
                // until the size cap, invalidate or server stop.
                chunks.remove(event.getChunk().m_7697_().m_45588_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server, so they are emptied here before the next
        // server in the same process.
        CHUNKS.clear();
        SITES.clear();
    }
}
