package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.CaveGrowth;
import com.veltera.overgrownvegetation.corruption.CorruptionGrowth;
import com.veltera.overgrownvegetation.corruption.OvergrowthRegionMap;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.LevelEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * Runs nest digs a slice per server level tick: the mound first, then the hollow and its detours,
 * then the ventilation column, then decoration. Jobs of every level share this one static list.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestGrowthQueue {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Tickets are ordered by packed chunk key and expire after 1200 ticks unless holdChunks renews
     * them.
     */
    private static final TicketType<ChunkPos> NEST_TICKET = TicketType.create(
            "overgrown_vegetation_nest", Comparator.comparingLong(ChunkPos::toLong), 20 * 60);

    private static final int TICKET_LIFESPAN = 20 * 60;

    private static final int UPDATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private static final List<Job> JOBS = new ArrayList<>();

    /**
     * Set on the first server level tick and reset only by clearAll, so saved digs are rebuilt
     * once rather than on every tick.
     */
    private static boolean restored;

    /** Salt for the region variant lookup that decides whether a nest is swampy. */
    private static final int REGION_SALT = 6;

    /** Ticks between snapshots of a running dig. */
    private static final int REMEMBER_INTERVAL = 100;

    /**
     * Null levels, null plans and empty plans are ignored. Chunks are held and a snapshot is
     * stored at once, so a save before the first periodic snapshot still brings the dig back.
     */
    public static void enqueue(ServerLevel level, NestLayout.Plan plan, long seed) {
        if (level == null || plan == null || plan.isEmpty()) return;
        holdChunks(level, plan);
        Job job = new Job(level, plan, seed);
        JOBS.add(job);
        remember(job);
    }

    private static void remember(Job job) {
        // Copied so the snapshot does not change when the live crew is pruned later.
        List<UUID> crew = new ArrayList<>(job.crew);
        NestDigData.get(job.level).store(new NestDigData.Snapshot(
                job.plan.origin, job.seed, job.moundCursor, job.cursor, job.decorCursor, job.ventCursor, crew));
    }

    /**
     * Rebuilds a dig from its snapshot. The plan is recomputed from the
     * saved origin and seed rather than stored.
     */
    private static void restore(ServerLevel level) {
        NestDigData data = NestDigData.get(level);
        NestDigData.Snapshot snap = data.snapshot();
        if (snap == null) return;
        // A nest already registered at this origin means the dig is finished.
        if (NestData.get(level).byOrigin(snap.origin()) != null) {
            data.clear();
            return;
        }
        NestLayout.Plan plan = NestFormation.buildPlan(level, snap.origin(), snap.seed());
        if (plan.isEmpty()) {
            data.clear();
            return;
        }
        Job job = new Job(level, plan, snap.seed());
        // The plan is rebuilt from current terrain and may be shorter than when it was saved, so
        // every cursor is clamped to its list. Detours are not saved, so a restored job starts
        // with none.
        job.moundCursor = Math.min(snap.moundCursor(), plan.mound.size());
        job.cursor = Math.min(snap.cursor(), plan.hollow.size());
        job.decorCursor = Math.min(snap.decorCursor(), plan.hollow.size());
        job.ventCursor = Math.min(snap.ventCursor(), plan.ventColumn.size());
        // Crew that are not loaded stay on the list. countDiggers drops only members that are dead
        // or are not invaders.
        job.crew.addAll(snap.crew());
        JOBS.add(job);
        holdChunks(level, plan);
        // Give the restored crew the dig route again.
        if (!job.crew.isEmpty()) NestCrew.setDig(plan.route, plan.routeParents.toIntArray());
    }

    /** Forgets every running dig and forces a rebuild from saved data. */
    public static void clearAll() {
        JOBS.clear();
        restored = false;
    }

    /**
     * Ticks between refreshes of a job's chunk tickets; the tickets themselves
     * last {@link #TICKET_LIFESPAN} ticks.
     */
    private static final int HOLD_REFRESH = 20 * 20;

    /** One job's worth of chunk tickets. */
    private static void holdChunks(ServerLevel level, NestLayout.Plan plan) {
        // A set, so each chunk gets one ticket however many cells it holds. Mound cells are not
        // counted, and work skips an unloaded mound cell for good.
        LongOpenHashSet chunks = new LongOpenHashSet();
        for (int i = 0; i < plan.hollow.size(); ++i) {
            long key = plan.hollow.getLong(i);
            // Shifting by 4 floors a block coordinate to a chunk coordinate, negatives included: x
            // -1 gives chunk -1 and x 17 gives chunk 1.
            chunks.add(ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4));
        }
        for (int i = 0; i < plan.ventColumn.size(); ++i) {
            long key = plan.ventColumn.getLong(i);
            chunks.add(ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4));
        }
        for (long key : chunks) {
            ChunkPos pos = new ChunkPos(key);
            // Distance 1 also keeps the neighbouring chunks loaded, which the lining of cells on a
            // chunk edge reaches into.
            level.getChunkSource().addRegionTicket(NEST_TICKET, pos, 1, pos);
        }
    }

    public static int activeJobs() {
        return JOBS.size();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Saved digs are rebuilt before any new job can overwrite the snapshot.
        if (!restored) {
            restored = true;
            restore(level);
        }
        if (JOBS.isEmpty()) return;
        // One budget per level tick covers every job in that level, and jobs earlier in the list
        // are served first.
        int budget = DesignData.nest().blocksPerTick();
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext() && budget > 0) {
            Job job = it.next();
            // Jobs of other levels are passed over without spending budget.
            if (job.level != level) continue;
            // Renewed every 400 ticks, well inside the 1200-tick ticket life. On that tick only
            // jobs reached before the budget runs out are renewed.
            if (level.getGameTime() % HOLD_REFRESH == 0L) {
                holdChunks(level, job.plan);
            }
            budget = work(job, Math.min(budget, share(job)));
            // Taken before the done check. A finished job then clears the snapshot below.
            if (level.getGameTime() % REMEMBER_INTERVAL == 0L) remember(job);
            if (job.done()) {
                // The crew and dig route are released and the snapshot is cleared before the nest
                // is registered. restore treats a registered nest at the origin as a finished dig.
                for (UUID id : job.crew) NestCrew.clear(id);
                NestCrew.clearDig();
                NestDigData.get(level).clear();
                NestData.get(level).onNestDug(level, job.plan);
                NestContents.populate(level, job.plan);
                it.remove();
            }
        }
    }

    /**
     * Ticks a dig may wait with nobody on the face before it carries on
     * as if a default crew were digging.
     */
    private static final int STALL_LIMIT = 20 * 5;

    /**
     * Blocks this job may work this tick. The mound runs at the full rate, and so does everything
     * after the hollow and detours; the hollow and detours run at the crew's pace.
     */
    private static int share(Job job) {
        NestTable t = DesignData.nest();
        int full = t.blocksPerTick();
        // The mound is never limited by the crew.
        if (job.moundCursor < job.plan.mound.size()) return full;

        BlockPos face = job.face();
        // A null face means the hollow and detours are both dug.
        if (face == null) return full;

        int diggers = countDiggers(job, face);
        if (diggers > 0) {
            job.stall = 0;
        } else {
            // For the first 100 ticks with nobody at the face nothing is dug. After that the job
            // acts as if four diggers were present until someone arrives and resets the count.
            job.stall++;
            // Nobody showed. Finish it anyway.
            if (job.stall <= STALL_LIMIT) return 0;
            diggers = 4;
        }

        // Digging accrues in fractions: 3 diggers at 4 ticks per block add 0.75 a tick, which
        // gives 0, 1, 1, 1 blocks over four ticks. A setting below 1 counts as 1.
        job.progress += (double) diggers / Math.max(1, t.digTicksPerBlock());
        int allowed = (int) job.progress;
        job.progress -= allowed;
        // Anything allowed above the per-tick cap is dropped, not carried over.
        return Math.min(allowed, full);
    }

    /** Crew members close enough to the face to count as digging; dead or missing ones are dropped. */
    private static int countDiggers(Job job, BlockPos face) {
        if (job.crew.isEmpty()) return 0;
        int here = 0;
        int slot = 0;
        Iterator<UUID> it = job.crew.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity entity = job.level.getEntity(id);
            // A member that is not loaded is kept, but it is neither counted nor pointed at the
            // face.
            if (entity == null) continue;
            if (!(entity instanceof AbstractOvergrownInvaderEntity mob) || !mob.isAlive()) {
                NestCrew.clear(id);
                it.remove();
                continue;
            }
            // Point each member at the face, each with its own slot so they spread out.
            NestCrew.setFace(id, face, slot++);
            double dx = mob.getX() - (face.getX() + 0.5);
            double dz = mob.getZ() - (face.getZ() + 0.5);
            // Counts as digging within 6 blocks horizontally of the face's centre (36 is 6
            // squared) and within 3 blocks vertically.
            if (dx * dx + dz * dz <= 36.0 && Math.abs(mob.getBlockY() - face.getY()) <= 3) {
                ++here;
            }
        }
        return here;
    }

    /**
     * Adds {@code crew} to the running dig of the nest at {@code origin}.
     *
     * <p>The job is matched by level and origin, so a crew is never sent down
     * the dig route of another nest.
     */
    public static void assignCrew(ServerLevel level, BlockPos origin, List<UUID> crew) {
        // A crew sent for an origin with no running job in this level is ignored.
        for (Job job : JOBS) {
            if (job.level == level && job.plan.origin.equals(origin)) {
                job.crew.addAll(crew);
                // Persist the new crew, then hand out the dig route.
                remember(job);
                NestCrew.setDig(job.plan.route, job.plan.routeParents.toIntArray());
                return;
            }
        }
    }

    private static int work(Job job, int budget) {
        ServerLevel level = job.level;
        NestTable t = DesignData.nest();
        RandomSource random = level.random;
        int openRadius = t.openingRadius();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // A mound cell costs one unit even when it is unloaded or occupied, and the cursor moves
        // on, so such cells are never retried.
        while (job.moundCursor < job.plan.mound.size() && budget > 0) {
            long key = job.plan.mound.getLong(job.moundCursor++);
            --budget;
            if (!load(level, cursor, key)) continue;
            BlockState state = level.getBlockState(cursor);
            if (!state.isAir() && !state.canBeReplaced()) continue;
            // A cell with something above it becomes dirt; an open top becomes grass.
            boolean covered = !level.getBlockState(cursor.above()).isAir()
                    || job.plan.mound.contains(BlockPos.asLong(cursor.getX(), cursor.getY() + 1, cursor.getZ()));
            // A planned mound cell above counts as cover before it is placed, so the result does
            // not depend on the order the mound is laid.
            BlockState loam = covered ? ModBlocks.OVERGROWN_DIRT.get().defaultBlockState()
                    : ModBlocks.OVERGROWN_GRASS_BLOCK.get().defaultBlockState();
            level.setBlock(cursor.immutable(), loam, UPDATE_FLAGS);
        }
        // A started cell is always finished, at up to seven units, so digOne can push the budget
        // below zero.
        while (job.cursor < job.plan.hollow.size() && budget > 0) {
            budget = digOne(job, level, job.plan.hollow.getLong(job.cursor++), budget, openRadius);
        }
        // Detours are carved after the whole hollow and can add further detours while they are
        // dug.
        while (job.detourCursor < job.detours.size() && budget > 0) {
            budget = digOne(job, level, job.detours.getLong(job.detourCursor++), budget, openRadius);
        }
        // The ventilation column is raised after the burrow but before decoration.
        while (job.dug() && job.ventCursor < job.plan.ventColumn.size() && budget > 0) {
            budget = raiseVentColumn(job, level, budget);
        }
        while (job.dug() && job.ventCursor >= job.plan.ventColumn.size()
                && job.decorCursor < job.plan.hollow.size() && budget > 0) {
            long key = job.plan.hollow.getLong(job.decorCursor++);
            --budget;
            decorate(level, cursor, key, t, random, job.swamp);
        }
        return budget;
    }

    /**
     * Places the ventilation column, one block per unit of budget.
     *
     * <p>Open, clearable and fluid cells are always filled; diggable solids
     * only at or above one block below the surface. Anything else is skipped.
     */
    private static int raiseVentColumn(Job job, ServerLevel level, int budget) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (job.ventCursor < job.plan.ventColumn.size() && budget > 0) {
            long key = job.plan.ventColumn.getLong(job.ventCursor++);
            --budget;
            if (!load(level, cursor, key)) continue;
            BlockState here = level.getBlockState(cursor);
            boolean free = here.isAir() || isClearable(here) || !here.getFluidState().isEmpty();
            // With the topmost blocking non-leaf block at y 70 the heightmap reads 71, so solid
            // cells are replaced only at y 70 and above.
            if (!free && !isDiggable(here)) continue;
            // Solid cells are only replaced near the surface.
            if (!free && cursor.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    cursor.getX(), cursor.getZ()) - 1) continue;
            level.setBlock(cursor.immutable(), ventColumnBlock(cursor), UPDATE_FLAGS);
        }
        return budget;
    }

    /** Mostly overgrown block and stone, with threads of mycelium running up it. */
    private static BlockState ventColumnBlock(BlockPos pos) {
        // The roll is fixed per 3-block cell: about 18 in 100 cells are mycelium, 37 overgrown
        // block and 45 overgrown stone.
        int roll = patchHash(pos.getX(), pos.getY(), pos.getZ()) % 100;
        if (roll < 18) return ModBlocks.GLOWING_MYCELIUM.get().defaultBlockState();
        if (roll < 55) return ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState();
        return ModBlocks.OVERGROWN_STONE.get().defaultBlockState();
    }

    /**
     * Opens one hollow or detour cell and lines its unplanned neighbours.
     *
     * <p>Each lined neighbour and the cell itself cost one unit of budget. A
     * cell that is neither diggable, clearable nor fluid is left standing and
     * detoured around.
     */
    private static int digOne(Job job, ServerLevel level, long key, int budget, int openRadius) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // An unloaded cell costs one unit and is neither lined nor carved.
        if (!load(level, cursor, key)) return budget - 1;
        BlockPos pos = cursor.immutable();

        // Line the neighbours first, then carve the cell.
        for (Direction dir : Direction.values()) {
            // Each of the six neighbours costs one unit whether or not lining is placed there.
            long neighbour = BlockPos.asLong(pos.getX() + dir.getStepX(),
                    pos.getY() + dir.getStepY(), pos.getZ() + dir.getStepZ());
            // Detour cells are going to be carved too - lining them is work
            // spent on a wall that is about to open.
            if (job.planned.contains(neighbour) || job.detourCells.contains(neighbour)) continue;
            // A neighbour directly below a hollow cell is a floor. Detour cells are not in
            // planned, so the cells under them are lined as walls.
            boolean floor = job.planned.contains(
                    BlockPos.asLong(BlockPos.getX(neighbour), BlockPos.getY(neighbour) + 1, BlockPos.getZ(neighbour)));
            placeLining(level, cursor, neighbour, floor, job, openRadius);
            --budget;
        }
        cursor.set(pos);

        --budget;
        BlockState here = level.getBlockState(pos);
        // A cell that is already open costs one unit and never causes a detour. Its neighbours
        // have been lined even when the cell itself is left standing.
        if (here.isAir()) return budget;
        // Anything that is not diggable, clearable or fluid stays; the dig
        // detours around it rather than cutting it.
        if (!isDiggable(here) && !isClearable(here) && here.getFluidState().isEmpty()) {
            detour(job, pos);
            return budget;
        }
        level.setBlock(pos, AIR, UPDATE_FLAGS);
        return budget;
    }

    /**
     * Upper bound on detour cells per job, so a nest in hard terrain cannot
     * keep adding detours indefinitely.
     */
    private static final int DETOUR_LIMIT = 400;

    /**
     * DOWN is left out, so detours go around and over a blocked cell, never under it.
     */
    private static final Direction[] DETOUR_DIRECTIONS = {
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP};

    /** Share of downward-facing wall plants that are glow vines. */
    private static final double GLOW_VINE_SHARE = 0.22;

    /** Plans cells around a block the dig will not cut; see {@link Job#detours}. */
    private static void detour(Job job, BlockPos blocked) {
        // The limit is checked before and after each addition, so a job never holds more than 400
        // detours.
        if (job.detours.size() >= DETOUR_LIMIT) return;
        for (Direction dir : DETOUR_DIRECTIONS) {
            BlockPos side = blocked.relative(dir);
            long key = side.asLong();
            // Hollow cells and cells already detoured are skipped, so each cell is queued at most
            // once.
            if (job.planned.contains(key) || !job.detourCells.add(key)) continue;
            job.detours.add(key);
            if (job.detours.size() >= DETOUR_LIMIT) return;
        }
    }

    /**
     * Unpacks a {@link BlockPos#asLong} key into {@code cursor} and reports
     * whether that position is loaded.
     */
    private static boolean load(ServerLevel level, BlockPos.MutableBlockPos cursor, long key) {
        cursor.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
        return level.isLoaded(cursor);
    }

    private static void placeLining(ServerLevel level, BlockPos.MutableBlockPos cursor, long key, boolean floor, Job job, int openingRadius) {
        if (!load(level, cursor, key)) return;
        BlockState state = level.getBlockState(cursor);
        // Lineable solids and fluids are replaced; air becomes shell unless it is near the opening.
        if (!shouldLine(state) && !shouldShell(state, cursor, job.plan, openingRadius)) return;
        level.setBlock(cursor.immutable(), liningFor(cursor, floor, job.swamp), UPDATE_FLAGS);
    }

    /** Air cells around the hollow get the lining too. */
    private static boolean shouldShell(BlockState state, BlockPos pos, NestLayout.Plan plan, int openingRadius) {
        // Only air becomes shell, so existing blocks that shouldLine rejects are never replaced.
        if (!state.isAir()) return false;
        // The area around the opening stays open.
        return !plan.nearOpening(pos, openingRadius);
    }

    /** Whether the dig removes this block, as given by the {@code NEST_DIGGABLE} tag. */
    public static boolean isDiggable(BlockState state) {
        return state.is(ModTags.NEST_DIGGABLE);
    }

    /** Whether the dig clears this block, as given by the {@code NEST_CLEARABLE} tag. */
    public static boolean isClearable(BlockState state) {
        return state.is(ModTags.NEST_CLEARABLE);
    }

    /**
     * Whether a neighbouring block is replaced by lining: fluids always,
     * diggable or clearable blocks unless tagged to keep, air never.
     */
    private static boolean shouldLine(BlockState state) {
        if (!state.getFluidState().isEmpty()) return true;
        if (state.isAir()) return false;
        // Blocks tagged to keep are never relined.
        if (state.is(ModTags.NEST_LINING_KEEP)) return false;
        return isDiggable(state) || isClearable(state);
    }

    /**
     * The lining block for a position. Floors lean to grass and dirt, walls
     * and ceilings to stone; below y 0 deepslate takes the place of stone.
     * Patches follow {@link #patchHash}'s 3-block cells.
     */
    private static BlockState liningFor(BlockPos pos, boolean floor, boolean swamp) {
        int patch = patchHash(pos.getX(), pos.getY(), pos.getZ());
        boolean deep = pos.getY() < 0;
        // patchHash is never negative, so roll is 0 to 99. Floors: 34 grass, 28 dirt, 10 overgrown
        // block, 6 mycelium in swamps and stone otherwise, 22 stone. Below y 0 deepslate takes the
        // place of stone.
        int roll = patch % 100;
        if (floor) {
            if (roll < 34) return ModBlocks.OVERGROWN_GRASS_BLOCK.get().defaultBlockState();
            if (roll < 62) return ModBlocks.OVERGROWN_DIRT.get().defaultBlockState();
            if (roll < 72) return ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState();
            if (roll < 78) return swamp
                    ? ModBlocks.GLOWING_MYCELIUM.get().defaultBlockState()
                    : (deep ? ModBlocks.OVERGROWN_DEEPSLATE.get().defaultBlockState()
                    : ModBlocks.OVERGROWN_STONE.get().defaultBlockState());
            return deep ? ModBlocks.OVERGROWN_DEEPSLATE.get().defaultBlockState()
                    : ModBlocks.OVERGROWN_STONE.get().defaultBlockState();
        }
        // Walls and ceilings: 18 dirt, 16 overgrown block, 5 mycelium in swamps and stone
        // otherwise, the rest stone.
        if (roll < 18) return ModBlocks.OVERGROWN_DIRT.get().defaultBlockState();
        if (roll < 34) return ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState();
        if (roll < 39) return swamp
                ? ModBlocks.GLOWING_MYCELIUM.get().defaultBlockState()
                : (deep ? ModBlocks.OVERGROWN_DEEPSLATE.get().defaultBlockState()
                : ModBlocks.OVERGROWN_STONE.get().defaultBlockState());
        // Below y 0, rolls 39 to 51 keep overgrown stone, so deep walls are not all deepslate.
        if (roll < 52 && deep) return ModBlocks.OVERGROWN_STONE.get().defaultBlockState();
        return deep ? ModBlocks.OVERGROWN_DEEPSLATE.get().defaultBlockState()
                : ModBlocks.OVERGROWN_STONE.get().defaultBlockState();
    }

    /** Cheap value-noise hash over 3-block cells. */
    private static int patchHash(int x, int y, int z) {
        // Dividing by 3 and flooring groups coordinates into cells: x 0 to 2 map to 0 and x -3 to
        // -1 map to -1. The multiplications wrap on overflow.
        int h = Mth.floor(x / 3f) * 73856093 ^ Mth.floor(y / 3f) * 19349663 ^ Mth.floor(z / 3f) * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        // Clearing the sign bit keeps the result non-negative.
        return h & 0x7fff_ffff;
    }

    /** Prefer the floor: that is where a jungle chamber is carpeted. */
    private static void decorate(ServerLevel level, BlockPos.MutableBlockPos cursor, long key, NestTable t, RandomSource random, boolean swamp) {
        // Every decor cell costs one unit even when it is skipped.
        if (!load(level, cursor, key)) return;
        if (!level.getBlockState(cursor).isAir()) return;
        BlockPos pos = cursor.immutable();

        // A floor attempt that fails on support or survival falls through to a wall attempt for
        // the same cell.
        if (random.nextDouble() < t.floorPlantChance()) {
            BlockState below = level.getBlockState(pos.below());
            if (below.isFaceSturdy(level, pos.below(), Direction.UP) && !below.isAir()) {
                BlockState plant = floorPlant(random, t);
                if (plant.canSurvive(level, pos)) {
                    level.setBlock(pos, plant, UPDATE_FLAGS);
                    return;
                }
            }
        }

        // Walls and ceiling.
        if (random.nextDouble() >= t.wallPlantChance()) return;
        // One face is tried per cell. DOWN puts the support above, on the ceiling. UP is never
        // picked, so this path grows nothing upward.
        Direction exposed = WALL_FACES[random.nextInt(WALL_FACES.length)];
        BlockPos support = pos.relative(exposed.getOpposite());
        if (!level.isLoaded(support) || level.getBlockState(support).isAir()) return;
        if (swamp) CaveGrowth.placePlant(level, pos, exposed, random);
        else placeJunglePlant(level, pos, exposed, random);
    }

    /**
     * Wall or ceiling growth for non-swamp nests: glow vines or hanging
     * growth from the ceiling, side growth on walls.
     */
    private static void placeJunglePlant(ServerLevel level, BlockPos pos,
                                         Direction exposed, RandomSource random) {
        BlockState plant;
        if (exposed == Direction.DOWN) {
            plant = random.nextDouble() < GLOW_VINE_SHARE
                    ? ModBlocks.OVERGROWN_GLOW_VINES.get().defaultBlockState()
                    : CorruptionGrowth.randomHanging(random);
        } else {
            plant = CorruptionGrowth.randomSide(random, exposed);
        }
        if (plant.canSurvive(level, pos)) level.setBlock(pos, plant, UPDATE_FLAGS);
    }

    private static final Direction[] WALL_FACES = {
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    private static BlockState floorPlant(RandomSource random, NestTable t) {
        if (random.nextDouble() < t.geoFernShare()) {
            return ModBlocks.OVERGROWN_CURLED_FERN.get().defaultBlockState();
        }
        double r = random.nextDouble();
        if (r < 0.62) return ModBlocks.OVERGROWN_GROWTH.get().defaultBlockState();
        if (r < 0.82) return ModBlocks.OVERGROWN_BUSH.get().defaultBlockState();
        return ModBlocks.OVERGROWN_TALL_FERN.get().defaultBlockState();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only the in-memory jobs go; the saved snapshot is left as it is.
        JOBS.removeIf(job -> job.level == event.getLevel());
    }

    private static final class Job {
        final ServerLevel level;
        final NestLayout.Plan plan;
        final long seed;
        final boolean swamp;
        int moundCursor;
        int cursor;
        int decorCursor;
        /** Cells already in the plan, for the lining's neighbour test. */
        final LongOpenHashSet planned = new LongOpenHashSet();
        /** Cells around blocks the dig would not cut, carved after the hollow. */
        final LongArrayList detours = new LongArrayList();
        final LongOpenHashSet detourCells = new LongOpenHashSet();
        int detourCursor;

        /** The arboras digging this nest; see {@link #face()}. */
        final List<UUID> crew = new ArrayList<>();
        /** Consecutive ticks with nobody on the face; see {@link #share}. */
        int stall;
        /** Fractional digging owed to the hollow. */
        double progress;
        int ventCursor;
        int ventY = Integer.MIN_VALUE;

        Job(ServerLevel level, NestLayout.Plan plan, long seed) {
            this.level = level;
            this.plan = plan;
            this.seed = seed;
            // Swamp is decided once, at creation, from the origin column.
            this.swamp = OvergrowthRegionMap.blendedVariantAt(level, plan.origin.getX(), plan.origin.getZ(),
                    REGION_SALT).isSwamp();
            // Only hollow cells go in; mound, vent and detour cells are never in planned.
            for (int i = 0; i < plan.hollow.size(); ++i) planned.add(plan.hollow.getLong(i));
        }

        /**
         * The next cell to be excavated - the block the crew should stand in
         * front of, and what {@link #share} reads to decide how fast this nest
         * gets dug.
         */
        @Nullable
        BlockPos face() {
            // The next hollow cell comes first and detours only after it. Returns null once both
            // are done.
            if (cursor < plan.hollow.size()) return BlockPos.of(plan.hollow.getLong(cursor));
            if (detourCursor < detours.size()) return BlockPos.of(detours.getLong(detourCursor));
            return null;
        }

        boolean done() {
            return moundCursor >= plan.mound.size()
                    && cursor >= plan.hollow.size()
                    && detourCursor >= detours.size()
                    && ventCursor >= plan.ventColumn.size()
                    && decorCursor >= plan.hollow.size();
        }

        /** The hollow and all detours have been dug. */
        boolean dug() {
            return cursor >= plan.hollow.size() && detourCursor >= detours.size();
        }
    }

    private NestGrowthQueue() {
    }
}
