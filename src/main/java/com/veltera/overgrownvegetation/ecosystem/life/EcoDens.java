package com.veltera.overgrownvegetation.ecosystem.life;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.ecosystem.EcoLedger;
import com.veltera.overgrownvegetation.ecosystem.EcoTable;
import com.veltera.overgrownvegetation.ecosystem.Ecosystem;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spawn.EnemySpawns;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>The fallen log as a den.</b> A fallen log's open ends can turn into dens, which are stocked
 * with one species and release their whole stock when that species is awake.
 *
 * <h3>Stocking</h3>
 * A den is made from a log end by a roll on the position hash against {@code den_chance}. An
 * empty den inside the scene is stocked once at first, and again after it has stood empty for
 * {@link #RESTOCK_TICKS}: a class is rolled from the {@code fullPrey}/{@code fullHunter}
 * weights, then the class's fullness in the cell decides whether anything moves in, and a
 * weighted pick decides which species.
 *
 * <h3>Release</h3>
 * A den releases its whole stock at its mouth while its species is awake, the exit is open, and
 * the class stays under its living cap — {@code round(cap × fullness)}, counted over the living
 * fauna within {@link #COUNT_RADIUS} blocks of the player.
 *
 * <h3>Free-living species</h3>
 * Every tick interval each player may also get a small group of a free-living species, placed
 * on its habitat in a chunk picked near a damaged ledger cell or on a ring around the player.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcoDens {

    /** Tag put on every free-spawned creature. */
    public static final String DEN_TAG = "ov_eco_life";
    /** Game ticks between den and population passes. */
    public static final int INTERVAL = 40;

    private EcoDens() {
    }

    /**
     * The gametest's opt-in: the tick is skipped on a {@link GameTestServer} unless this is set.
     */
    public static boolean tickInGameTests = false;

    /** Den species: id, class (0 prey, 1 hunter), pick weight and stock range. */
    record Den(String id, int kind, int weight, int min, int max) {}

    static final List<Den> DEN_SPECIES = List.of(
            new Den("giant_snail", 0, 2, 2, 3),
            new Den("arthropleura", 0, 1, 1, 1),
            new Den("hylonomus", 1, 2, 2, 3),
            new Den("petrolacosaurus", 1, 1, 1, 2),
            new Den("ianthasaurus", 1, 1, 1, 1),
            new Den("pulmonoscorpius", 1, 1, 1, 1),
            new Den("phalangiotarbus", 1, 1, 1, 1));

    /** Where a free-living species is placed. */
    enum Habitat {
        LEAF_TOP,
        ABOVE_CANOPY,
        GROUND
    }

    /** Free-living species: id, class, pick weight, habitat and group size range. */
    record Free(String id, int kind, int weight, Habitat habitat, int min, int max) {}

    static final List<Free> FREE_SPECIES = List.of(
            new Free("protophasma", 0, 2, Habitat.LEAF_TOP, 1, 3),
            new Free("stenodictya_nymph", 0, 2, Habitat.LEAF_TOP, 2, 4),
            new Free("stenodictya_lobata", 0, 1, Habitat.ABOVE_CANOPY, 1, 3),
            new Free("meganeura", 1, 1, Habitat.ABOVE_CANOPY, 1, 1),
            new Free("coelurosauravus", 1, 1, Habitat.GROUND, 1, 1));

    @Nullable
    static EntityType<?> type(String id) {
        ResourceLocation key = OvergrownVegetation.id(id);
        // Presence is checked first so that an unregistered id gives null rather than whatever the
        // lookup returns for a missing key.
        return BuiltInRegistries.f_256780_.m_7804_(key)
                ? BuiltInRegistries.f_256780_.m_7745_(key) : null;
    }

    /**
     * Every {@link #INTERVAL} ticks in the overworld, for each non-spectator player: scans one
     * nearby chunk for den-able logs, counts the living fauna, ticks the dens in range and tries
     * one free spawn.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only in the overworld on the server.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (!tickInGameTests && level.m_7654_() instanceof GameTestServer) {
            return;
        }
        EcoTable table = DesignData.ecosystem();
        if (!table.enabled) {
            return;
        }
        // Checked after the cheaper gates. Runs only on game ticks that are multiples of INTERVAL.
        if (level.m_46467_() % INTERVAL != 0L) {
            return;
        }
        // STATS slots: 0 passes, 1 chunks scanned, 2 not overgrown, 3 not loaded, 4 dens made, 5
        // candidate ends, 6 failed rolls, 7 blocked mouths, 8 no floor, 9 mouths cleared.
        STATS[0]++;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            scanOne(level, player.m_146902_(), level.m_213780_());
            // Counted once per player per pass. tickDens and tryFree then increment it as
            // creatures arrive.
            int[] counts = live(level, player.m_20185_(), player.m_20189_());
            tickDens(level, player.m_20183_(), counts);
            tryFree(level, player, counts, level.m_213780_());
        }
    }

    /** Living den fauna around {@code (x, z)}, by class. */
    public static int[] live(ServerLevel level, double x, double z) {
        int[] counts = new int[2];
        AABB box = new AABB(x - COUNT_RADIUS, level.m_141937_(), z - COUNT_RADIUS,
                x + COUNT_RADIUS, level.m_151558_(), z + COUNT_RADIUS);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && Ecosystem.critterKind(e) != -1)) {
            counts[Ecosystem.critterKind(entity)]++;
        }
        return counts;
    }

    /**
     * A class's fullness in the ledger cell at {@code pos}: its head count over the table's full
     * value, clamped to {@code [0, 1]} so a negative balance never gives a negative chance or cap.
     */
    public static double fullness(ServerLevel level, int kind, BlockPos pos) {
        EcoTable table = DesignData.ecosystem();
        return Math.max(0.0, Math.min(1.0,
                EcoLedger.get(level).heads(kind, pos.m_123341_() >> 4, pos.m_123343_() >> 4,
                        EcoLedger.now(level)) / table.full(kind)));
    }

    /**
     * The living <b>cap</b> for a class in this cell: the configured count scaled by that class's
     * own fullness. The cap only gates new arrivals (den release and free spawns).
     */
    static int cap(ServerLevel level, int kind, BlockPos pos) {
        // Example: prey at 0.4 fullness gives round(16 × 0.4) = 6, and hunters at 0.25 give
        // round(1.5) = 2. At zero fullness the cap is 0.
        return (int) Math.round((kind == 1 ? CAP_HUNTER : CAP_PREY)
                * fullness(level, kind, pos));
    }

    /** True where the position's chunk is overgrown and not on the scene's edge. */
    static boolean inside(ServerLevel level, BlockPos pos) {
        return insideChunk(PhaseData.get(level), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // ---- dens -------------------------------------------------------------------------

    /** POI radius around a player searched for dens. */
    public static final int DEN_RADIUS = 48;
    /** Living population radius inside which the caps are counted. */
    public static final int COUNT_RADIUS = 96;
    /** Living caps per class, before scaling by fullness. */
    public static final int CAP_PREY = 16;
    public static final int CAP_HUNTER = 6;
    /** Game ticks an emptied den stays empty before it can be stocked again. */
    public static final long RESTOCK_TICKS = 24000L;

    static void tickDens(ServerLevel level, BlockPos pos, int[] counts) {
        PoiManager pois = level.m_8904_();
        RandomSource rng = level.m_213780_();
        long now = level.m_46467_();
        pois.m_27181_(h -> h.m_203565_(EcoBlocks.DEN_POI.getKey()), pos, DEN_RADIUS, PoiManager.Occupancy.ANY)
                .forEach(record -> {
                    BlockPos denPos = record.m_27257_();
                    if (!(level.m_7702_(denPos) instanceof EcoDenBlockEntity den)) {
                        return;
                    }
                    BlockState state = level.m_8055_(denPos);
                    // A POI record can outlive its block; the state must still be a den.
                    if (!state.m_60713_(EcoBlocks.DEN.get())) {
                        return; // stale record
                    }
                    stockIfDue(level, den, denPos, now, rng);
                    tryRelease(level, den, denPos, state, counts);
                });
    }

    /**
     * An empty den gets a stocking roll once at first, and again after it has stood empty for
     * {@link #RESTOCK_TICKS} since both emptying and the last roll. Outside the scene the roll is
     * only recorded and the den stays empty.
     */
    static void stockIfDue(ServerLevel level, EcoDenBlockEntity den, BlockPos denPos, long now, RandomSource rng) {
        if (den.count() > 0) {
            return;
        }
        boolean virgin = den.stockedAt < 0L;
        // Both waits must pass. A den emptied at 1000 and last rolled at 5000 is not due until
        // 29000.
        boolean restocking = den.emptySince >= 0L
                && now - den.emptySince >= RESTOCK_TICKS
                && now - den.stockedAt >= RESTOCK_TICKS;
        if (!virgin && !restocking) {
            return; // not due yet
        }
        // Recorded before the scene check, so a den outside the scene does not get a fresh first
        // roll on every pass.
        den.stockedAt = now; // the roll is recorded whatever it decides
        // outside the scene, a den stays empty
        if (!inside(level, denPos)) {
            den.m_6596_();
            return;
        }
        stockWith(den, now, rng, fullness(level, 0, denPos), fullness(level, 1, denPos));
    }

    /**
     * One den stocking: a class is rolled out of the full-scene weights {@code fullPrey /
     * fullHunter}, then the chance for that class decides whether anything moves in, and a
     * weighted pick chooses the species. {@code stockedAt} is recorded in every case. Returns how
     * many came in (0 when the roll fails or the species is not registered).
     */
    public static int stockWith(EcoDenBlockEntity den, long now, RandomSource rng,
                                double preyChance, double hunterChance) {
        EcoTable table = DesignData.ecosystem();
        // The result is a hunter with probability fullHunter / (fullPrey + fullHunter). With 3 and
        // 1, that is 1/4.
        boolean hunter = rng.m_188503_(table.fullPrey + table.fullHunter) >= table.fullPrey;
        // Set here as well because this method is public and may be called without stockIfDue.
        den.stockedAt = now;
        if (rng.m_188500_() >= (hunter ? hunterChance : preyChance)) {
            // Marked changed so that the failed roll's stockedAt is saved.
            den.m_6596_();
            return 0;
        }
        Den species = pickDen(hunter ? 1 : 0, rng);
        EntityType<?> type = species != null ? type(species.id) : null;
        if (type == null) {
            return 0; // species not registered
        }
        // The stock is uniform from min to max inclusive; a giant snail den gets 2 or 3.
        den.stock(type, species.min + rng.m_188503_(species.max - species.min + 1), now);
        return den.count();
    }

    @Nullable
    static Den pickDen(int kind, RandomSource rng) {
        int total = 0;
        for (Den d : DEN_SPECIES) {
            if (d.kind == kind) {
                total += d.weight;
            }
        }
        // No species of this class exists, so there is nothing to stock.
        if (total <= 0) {
            return null;
        }
        int roll = rng.m_188503_(total);
        for (Den d : DEN_SPECIES) {
            if (d.kind != kind) {
                continue;
            }
            // Weights are subtracted until the roll goes negative. For prey, the total is 3: rolls
            // 0 and 1 pick the snail and roll 2 picks arthropleura.
            if ((roll -= d.weight) < 0) {
                return d;
            }
        }
        return null;
    }

    /**
     * Releases the whole stock at the mouth when the species is awake, the exit is open, and
     * the class stays within its living cap.
     */
    static void tryRelease(ServerLevel level, EcoDenBlockEntity den, BlockPos denPos, BlockState state,
                           int[] counts) {
        String id = den.species();
        if (id == null) {
            return;
        }
        if (type(id) == null) {
            return;
        }
        int kind = kindOf(id);
        if (!EcoBehavior.of(id).awake(level)) {
            return; // not this species' active time
        }
        // Release is all or nothing, so the whole stock is counted against the cap. With a cap of
        // 6, 4 living hunters and a den of 3, the total is 7, which is over the cap, so the den
        // stays shut.
        if (counts[kind] + den.count() > cap(level, kind, denPos)) {
            return; // the release would push the class over its cap
        }
        BlockPos exit = denPos.m_121945_(state.m_61143_(EcoDenBlock.FACING));
        if (!open(level, exit, level.m_8055_(exit))) {
            return; // exit blocked
        }
        Direction facing = state.m_61143_(EcoDenBlock.FACING);
        int released = den.releaseAll(level, EcoDenBlock.mouth(denPos, state), EcoDenBlock.outYaw(state), mob -> crawlOut(mob, facing));
        // The counts array is shared by every den and the free spawn for this player. Adding the
        // released ones here lets later checks in the same pass see them.
        counts[kind] += released;
    }

    // ---- exits -------------------------------------------------------------------------

    /**
     * Moves a released resident {@code EcoGoals.exitLength} blocks back into the log and sets its
     * exit course, so it crawls out of the door rather than appearing on the threshold.
     */
    public static void crawlOut(Mob mob, Direction exitDir) {
        if (!(mob instanceof EcoLife eco)
                || !(mob instanceof PathfinderMob pathfinder)) {
            return;
        }
        double length = EcoGoals.exitLength(pathfinder);
        double[] frame = EcoLife.DEN_GAIT.get(EcoLife.id(mob));
        // No crawl defined for this species: leave it on the threshold.
        if (length <= 0.0 || frame == null) {
            return;
        }
        // The creature is moved opposite to the exit direction, deeper into the log, at the same
        // height.
        mob.m_6034_(mob.m_20185_() - exitDir.m_122429_() * length, mob.m_20186_(),
                mob.m_20189_() - exitDir.m_122431_() * length);
        eco.ecoMind().exitDir = exitDir;
        eco.ecoMind().exiting = (int) frame[0];
    }

    /** The class of a den or free-living species; 0 when the id is unknown. */
    static int kindOf(String id) {
        for (Den d : DEN_SPECIES) {
            if (d.id.equals(id)) {
                return d.kind;
            }
        }
        for (Free f : FREE_SPECIES) {
            if (f.id.equals(id)) {
                return f.kind;
            }
        }
        // An unknown id counts as prey. Every kind must be 0 or 1 because it indexes the two-slot
        // counts array.
        return 0;
    }

    /** Admits a den resident into the log at {@code pos}; false when the den refuses it. */
    public static boolean enter(Mob mob, BlockPos pos) {
        if (!(mob.m_9236_().m_7702_(pos) instanceof EcoDenBlockEntity den)) {
            return false;
        }
        String species = den.species();
        if (species != null && !species.equals(EcoLife.id(mob))) {
            return false; // the wrong door
        }
        if (!den.admit(mob)) {
            return false;
        }
        // Removed only after admit succeeds, so a refused creature stays in the world.
        mob.m_146870_(); // now stored in the den
        return true;
    }

    /** Finds a den through the POI index that is not full and is empty or holds this species. */
    @Nullable
    public static BlockPos findDen(ServerLevel level, Mob mob, int radius) {
        String species = EcoLife.id(mob);
        return level.m_8904_()
                .m_148658_(h -> h.m_203565_(EcoBlocks.DEN_POI.getKey()), pos -> {
                    if (!(level.m_7702_(pos) instanceof EcoDenBlockEntity den)) {
                        return false;
                    }
                    if (den.full()) {
                        return false;
                    }
                    String s = den.species();
                    // An empty den with no species takes any resident.
                    return s == null || s.equals(species);
                }, mob.m_20183_(), radius, PoiManager.Occupancy.ANY)
                .orElse(null);
    }

    // ---- free-living species ------------------------------------------------------------

    /**
     * Rolls one free-living species near the player: inside the scene, under its class cap and
     * against the class's fullness, at least 24 blocks from the player.
     */
    static void tryFree(ServerLevel level, ServerPlayer player, int[] counts, RandomSource rng) {
        long anchor = pickChunk(level, player.m_20185_(), player.m_20189_(),
                24.0, 64.0, rng);
        int x0 = ChunkPos.m_45592_(anchor);
        int z0 = ChunkPos.m_45602_(anchor);
        // Checked first, so no chunk is ever loaded for a spawn.
        if (!LoadedChunks.loaded(level, x0, z0)) {
            return; // never load a chunk for a spawn
        }
        // Y is 0 here because only x and z are used; habitat supplies the height.
        BlockPos origin = new BlockPos((x0 << 4) + rng.m_188503_(16), 0, (z0 << 4) + rng.m_188503_(16));
        if (!inside(level, origin)) {
            return;
        }
        int total = 0;
        for (Free f : FREE_SPECIES) {
            total += f.weight;
        }
        int roll = rng.m_188503_(total);
        Free chosen = FREE_SPECIES.get(0);
        for (Free f : FREE_SPECIES) {
            if ((roll -= f.weight) < 0) {
                chosen = f;
                break;
            }
        }
        // Only room for one is checked before the group is made. With a cap of 6 and 5 living, a
        // group of 3 brings the class to 8.
        if (counts[chosen.kind] >= cap(level, chosen.kind, origin)) {
            return;
        }
        // This is a second roll against fullness, on top of the cap that is already scaled by
        // fullness.
        if (rng.m_188500_() >= fullness(level, chosen.kind, origin)) {
            return;
        }
        EntityType<?> type = type(chosen.id);
        if (type == null) {
            return;
        }
        BlockPos spot = habitat(level, origin, chosen.habitat);
        // 576 is 24 squared, so the spot must be at least 24 blocks from the player.
        if (spot == null || !level.m_143340_(spot) || player.m_20275_(spot.m_123341_() + 0.5, spot.m_123342_(),
                spot.m_123343_() + 0.5) < 576.0) {
            return;
        }
        // the first one at the spot, the rest scattered within two blocks of it
        int n = chosen.min + rng.m_188503_(chosen.max - chosen.min + 1);
        for (int i = 0; i < n; i++) {
            // Each scattered creature is offset by −2 to 2 on x and z and placed on its own
            // column's surface. Columns that fail are skipped, so the group can come out smaller.
            BlockPos at = i == 0 ? spot : habitat(level, spot.m_7918_(rng.m_188503_(5) - 2, 0, rng.m_188503_(5) - 2), chosen.habitat);
            if (at == null) {
                continue;
            }
            Mob mob = EnemySpawns.create(level, type, at, MobSpawnType.NATURAL, rng);
            if (mob != null) {
                mob.m_20049_(DEN_TAG);
                if (level.m_7967_(mob)) {
                    // Counted only when the level accepts the creature.
                    counts[chosen.kind]++;
                }
            }
        }
    }

    /**
     * The surface the species lives on at this column, or null. Only columns in a <b>loaded</b>
     * chunk are looked at.
     */
    @Nullable
    static BlockPos habitat(ServerLevel level, BlockPos column, Habitat habitat) {
        int x = column.m_123341_();
        int z = column.m_123343_();
        if (!LoadedChunks.loaded(level, x >> 4, z >> 4)) {
            return null;
        }
        switch (habitat) {
            case LEAF_TOP, ABOVE_CANOPY -> {
                // the column must be topped by leaves
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The heightmap gives the first free Y, so topY − 1 is the topmost block, which
                // must be leaves. Leaf dwellers go one block above it, and flyers four blocks
                // above.
                BlockPos top = new BlockPos(x, topY - 1, z);
                if (!level.m_8055_(top).m_204336_(BlockTags.f_13035_)) {
                    return null;
                }
                return habitat == Habitat.LEAF_TOP ? top.m_7494_() : top.m_6630_(4);
            }
            default -> {
                // This heightmap ignores leaves, so ground spawns land under the canopy, in a cell
                // with no collision.
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos ground = new BlockPos(x, topY, z);
                return level.m_8055_(ground).m_60812_(level, ground).m_83281_() ? ground : null;
            }
        }
    }

    // ---- turning logs into dens -------------------------------------------------------

    static void scanOne(ServerLevel level, ChunkPos origin, RandomSource rng) {
        Scanned state = Scanned.get(level);
        PhaseData phase = PhaseData.get(level);
        // up to six random tries within three chunks for an overgrown, loaded, unscanned chunk
        for (int tries = 0; tries < 6; tries++) {
            // Offsets from −3 to 3 on each axis cover a 7 × 7 chunk area.
            int cx = origin.f_45578_ + rng.m_188503_(7) - 3;
            int cz = origin.f_45579_ + rng.m_188503_(7) - 3;
            long key = ChunkPos.m_45589_(cx, cz);
            if (state.done.contains(key)) {
                continue;
            }
            if (!phase.isOvergrownKey(key)) {
                STATS[2]++;
                continue;
            }
            // Only a chunk that is already loaded is used; the scan never loads one.
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) {
                STATS[3]++;
                continue;
            }
            STATS[1]++;
            STATS[4] += convertChunk(level, chunk);
            // Marked done only after conversion. Chunks skipped for not being overgrown or not
            // loaded can be picked again on a later pass.
            state.done.add(key);
            state.m_77762_();
            // At most one chunk is converted per player per pass.
            return;
        }
    }

    /** Session counters for debugging: where the scan's effort goes. */
    public static final long[] STATS = new long[10];
    /** Blocks that kept a log end from becoming a den, by block path — reset on restart. */
    public static final Map<String, Integer> BLOCKED = new ConcurrentHashMap<>();

    /**
     * Gives every non-root fallen log in the chunk the same den roll the placement hook makes
     * ({@link #tryMakeDen}). Returns the number of dens made.
     */
    public static int convertChunk(ServerLevel level, LevelChunk chunk) {
        Block log = ModBlocks.FALLEN_LOG.get();
        int made = 0;
        LevelChunkSection[] sections = chunk.m_7103_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // skip empty sections and sections whose palette holds no fallen log
            if (section == null || section.m_188008_()
                    || !section.m_63002_(s -> s.m_60713_(log))) {
                continue;
            }
            // Converts the section index to the block Y of its lowest layer.
            int sy = level.m_151568_(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.m_62982_(x, y, z);
                        if (!state.m_60713_(log) || state.m_61143_(FallenLogBlock.ROOT)) {
                            continue;
                        }
                        cursor.m_122178_(chunk.m_7697_().m_45604_() + x, sy + y,
                                chunk.m_7697_().m_45605_() + z);
                        // An immutable copy is passed so that reusing the cursor does not move the
                        // position.
                        if (tryMakeDen(level, cursor.m_7949_(), state)) {
                            made++;
                        }
                    }
                }
            }
        }
        return made;
    }

    /**
     * The den roll at the table's {@code den_chance} for one log block. Returns whether a den
     * was made.
     */
    public static boolean tryMakeDen(ServerLevel level, BlockPos pos, BlockState log) {
        return tryMakeDen(level, pos, log, DesignData.ecosystem().denChance);
    }

    /**
     * The roll against an explicit chance. Each end along the log's axis qualifies when it opens
     * onto a non-log block with no fluid and the log continues on the opposite side; the first
     * end whose position hash passes the chance and whose cell is open, or clearable over a solid
     * floor, turns this block into a den facing out of it.
     */
    public static boolean tryMakeDen(ServerLevel level, BlockPos pos, BlockState log, double chance) {
        Direction.Axis axis = log.m_61143_(FallenLogBlock.AXIS);
        for (Direction step : new Direction[]{Direction.m_122387_(axis, Direction.AxisDirection.POSITIVE),
                Direction.m_122387_(axis, Direction.AxisDirection.NEGATIVE)}) {
            BlockPos hole = pos.m_121945_(step);
            BlockState cur = level.m_8055_(hole);
            if (cur.m_60713_(ModBlocks.FALLEN_LOG.get()) || !cur.m_60819_().m_76178_()) {
                continue; // not an open end
            }
            // The log must continue behind the end, so the den is always the last block of a run
            // of two or more.
            if (!level.m_8055_(pos.m_121945_(step.m_122424_())).m_60713_(ModBlocks.FALLEN_LOG.get())) {
                continue; // the log must continue behind the end
            }
            STATS[5]++;
            // a fixed roll per world seed, position and direction
            long h = Mth.m_14130_(pos.m_123341_(), pos.m_123342_() * 31 + step.ordinal(), pos.m_123343_());
            // The position hash is folded with the world seed, shifted right by 11 and masked to
            // 24 bits, then divided by 2^24 to give a value in [0, 1). A masked value of 0x800000
            // gives 0.5, which passes a chance of 0.6 but not 0.4. The roll is fixed, so
            // rescanning the same end never changes its answer.
            long seed = (h ^ level.m_7328_()) >>> 11 & 0xffffffL;
            if (seed / (double) 0x1000000 >= chance) {
                STATS[6]++;
                continue; // this end is not a door
            }
            if (!open(level, hole, cur)) {
                if (!clearable(cur)) {
                    // record what blocked the mouth
                    STATS[7]++;
                    // Keyed by block path only, so blocks with the same path in different
                    // namespaces are counted together.
                    BLOCKED.merge(BuiltInRegistries.f_256975_.m_7981_(cur.m_60734_()).m_135815_(), 1, Integer::sum);
                    continue;
                }
                if (!level.m_8055_(hole.m_7495_()).m_60783_(level, hole.m_7495_(), Direction.UP)) {
                    STATS[8]++;
                    continue; // no solid floor under the mouth
                }
                STATS[9]++;
                // clear the mouth cell
                level.m_7731_(hole, Blocks.f_50016_.m_49966_(), 3);
            }
            // The first qualifying end wins, and the other end is not tried.
            level.m_7731_(pos, EcoBlocks.DEN.get().m_49966_().m_61124_(EcoDenBlock.FACING, step), 3);
            return true;
        }
        return false;
    }

    /**
     * A cell is open when its collision shape is empty or tops out at a quarter block or lower.
     */
    static boolean open(ServerLevel level, BlockPos cell, BlockState state) {
        VoxelShape shape = state.m_60812_(level, cell);
        // A collision top of 0.25 or lower counts as open. A carpet counts; a half slab does not.
        return shape.m_83281_() || shape.m_83297_(Direction.Axis.Y) <= 0.25;
    }

    /**
     * A block the mouth may replace. Block entities and air never are; otherwise only the
     * listed tags and blocks qualify.
     */
    static boolean clearable(BlockState state) {
        // Blocks with a block entity are never cleared, so their contents are not destroyed. Air
        // is already open.
        if (state.m_155947_() || state.m_60795_()) {
            return false;
        }
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_278394_)
                || state.m_204336_(ModTags.CLEARABLE_BRUSH)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                || state.m_60713_(ModBlocks.PEAT.get());
    }

    /** The placement hook: the first and last block of a placed log each get the den roll. */
    public static void onFallenLogPlaced(ServerLevel level, List<BlockPos> run) {
        if (run.isEmpty()) {
            return;
        }
        // For a one-block run both entries are the same block. After a den is made, the second
        // check finds no fallen log and skips it.
        for (BlockPos endPos : new BlockPos[]{run.get(0), run.get(run.size() - 1)}) {
            BlockState state = level.m_8055_(endPos);
            if (state.m_60713_(ModBlocks.FALLEN_LOG.get()) && !state.m_61143_(FallenLogBlock.ROOT)) {
                tryMakeDen(level, endPos, state);
            }
        }
    }

    /** Chunks already scanned for dens. */
    public static final class Scanned extends OvSavedData {
        static final Factory<Scanned> FACTORY = new Factory<>(Scanned::new, Scanned::load, null);
        final LongOpenHashSet done = new LongOpenHashSet();

        /**
         * This name is the saved-data key. Renaming it leaves previously scanned chunks
         * unrecorded.
         */
        static Scanned get(ServerLevel level) {
            return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), "overgrown_vegetation_eco_dens");
        }

        static Scanned load(CompoundTag tag, HolderLookup.Provider lookup) {
            Scanned state = new Scanned();
            // Chunk keys are stored as one long array under "Done".
            for (long key : tag.m_128467_("Done")) {
                state.done.add(key);
            }
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            tag.m_128388_("Done", done.toLongArray());
            return tag;
        }
    }

    // ---- the scene's edge and chunk picking ---------------------------------------------

    /** True for an overgrown chunk that is not an edge chunk of the scene. */
    public static boolean insideChunk(PhaseData data, int cx, int cz) {
        // Edge chunks of the scene count as outside, even when they are overgrown.
        return data.isOvergrownKey(ChunkPos.m_45589_(cx, cz)) && !EnemySpawns.isEdgeChunk(data, cx, cz);
    }

    /**
     * Picks a chunk for a free spawn: one chunk of a damaged ledger cell within reach, chosen
     * weighted by the ledger's per-cell weight, if it lies in the ring; otherwise a random point
     * on the ring between {@code ringMin} and {@code ringMax} blocks around {@code (bx, bz)}.
     */
    public static long pickChunk(ServerLevel level, double bx, double bz,
                          double ringMin, double ringMax, RandomSource rng) {
        int rollShift = DesignData.ecosystem().cellShift;
        int rollCell = 1 << rollShift;
        // This is half a cell's width in blocks (rollCell chunks × 16 / 2). With cellShift 2, a
        // cell is 4 chunks or 64 blocks wide, so half is 32.
        double half = rollCell * 8.0; // centre offset within the cell
        // Cells are kept when their centre lies within this box. The ring test below uses the
        // chunk centre instead.
        double reach = ringMax + half * 1.5;
        EcoLedger ledger = EcoLedger.get(level);
        long logicalNow = EcoLedger.now(level);
        // Long.MIN_VALUE marks that no cell has been chosen yet. One-element arrays let the
        // lambdas update the pick.
        long[] chosen = {Long.MIN_VALUE};
        double[] weigh = {0.0};
        ledger.forEachDamaged(logicalNow, k -> {
            // Here + binds tighter than <<, so the cell index is shifted by rollShift + 4 and
            // lands in block coordinates. Adding half moves the point to the cell centre.
            double cx = (ChunkPos.m_45592_(k) << rollShift + 4) + half;
            double cz = (ChunkPos.m_45602_(k) << rollShift + 4) + half;
            return Math.abs(cx - bx) <= reach && Math.abs(cz - bz) <= reach;
        }, (k, w) -> {
            // single-pass weighted pick over the running sum of weights
            weigh[0] += w;
            // This is a single-pass weighted pick: each cell replaces the current choice with
            // probability w over the running sum, so a cell ends up chosen with probability w over
            // the total. With weights 1 and 3, the first cell is taken, then replaced with
            // probability 3/4, leaving it a 1/4 chance.
            if (rng.m_188500_() * weigh[0] < w) {
                chosen[0] = k;
            }
        });
        if (chosen[0] != Long.MIN_VALUE) {
            // A random chunk inside the chosen cell: the cell index times rollCell, plus 0 to
            // rollCell − 1.
            int rx = (ChunkPos.m_45592_(chosen[0]) << rollShift) + rng.m_188503_(rollCell);
            int rz = (ChunkPos.m_45602_(chosen[0]) << rollShift) + rng.m_188503_(rollCell);
            // the chunk centre must lie between ringMin and reach
            double dx = (rx << 4) + 8 - bx;
            double dz = (rz << 4) + 8 - bz;
            double dd = dx * dx + dz * dz;
            // If the ledger chunk falls outside the ring, or no damaged cell was found, the pick
            // falls back to a random point on the ring.
            if (dd >= ringMin * ringMin && dd <= reach * reach) {
                return ChunkPos.m_45589_(rx, rz);
            }
        }
        double angle = rng.m_188500_() * (Math.PI * 2);
        double distance = ringMin + rng.m_188500_() * (ringMax - ringMin);
        // The value is floored before the shift, so negative coordinates map to the correct chunk.
        return ChunkPos.m_45589_(Mth.m_14107_(bx + Math.cos(angle) * distance) >> 4,
                Mth.m_14107_(bz + Math.sin(angle) * distance) >> 4);
    }
}
