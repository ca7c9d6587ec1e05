package com.veltera.overgrownvegetation.corruption.fissure;

import com.veltera.overgrownvegetation.corruption.cave.CaveBlisterBlock;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.organ.OrganRibBlock;
import com.veltera.overgrownvegetation.organ.OrganTissueBlock;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Turns fissure shapes into block placements, and queues them so they land over several ticks within a time budget. */
public final class FissureLook {

    private FissureLook() {
    }

    /** The role of a shape cell; {@link #state} resolves each role to a block. */
    public enum Part {
        CARVE,
        CORE,
        COVER,
        SHELL,
        ROOT,
        SPILL,
        RIB,
        RIB_X,
        RIB_Z,
        MEMBRANE,
        VEIN,
        FLESH,
        HYPHA,
        BRAID,
        BLISTER,
        BLISTER_LUMP,
        BLISTER_HANG
    }

    /**
     * Where a cell may land. {@code SET} replaces any placeable block; {@code PUT} writes only into air or replaceable
     * blocks; {@code EMBED} only into hostable solid blocks (see {@link #hostable}).
     */
    public enum Mode {
        SET,
        PUT,
        EMBED
    }

    /** A placement intent; {@code part} resolves to a block via {@link #state}, {@code mode} to where it may land. */
    public record Cell(BlockPos pos, Part part, Mode mode) {
        public Cell(BlockPos pos, Part part) {
            this(pos, part, defaultMode(part));
        }
    }

    static Mode defaultMode(Part part) {
        return switch (part) {
            // mouthMound overrides this with PUT for its spill cells.
            case SPILL, ROOT, HYPHA -> Mode.EMBED;
            case VEIN -> Mode.PUT;
            default -> Mode.SET;
        };
    }

    /** Builds one nest's cells around {@code center}; {@code axis} is the direction of the slot. */
    @FunctionalInterface
    public interface NestShape {
        List<Cell> build(BlockPos center, Direction.Axis axis, RandomSource rng, FissureTable.Nest nest);
    }

    /** A carved seam over a shelled core cavity, framed by ribs, roots and veins. */
    public static NestShape NEST = FissureLook::seamNest;

    /** A flesh bulb with a rib and a bone cap on top, ringed by root arms. */
    public static NestShape BORER = FissureLook::rootStock;

    /**
     * A shallow shelled core under a thin flesh cap, with root cords running down from it.
     */
    public static NestShape BORER_SMALL = FissureLook::smallBorer;

    public static BlockState state(Part part) {
        return switch (part) {
            case ROOT, SPILL -> OrganBlocks.TANGLED_ROOT.get().m_49966_();
            case HYPHA -> OrganBlocks.ORGAN_HYPHA_FLOOR.get().m_49966_();
            // the vein lies on the floor below it
            case VEIN -> OrganBlocks.ORGAN_VEIN.get().m_49966_()
                    .m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true);
            case CARVE -> Blocks.f_50016_.m_49966_();
            case CORE -> OrganBlocks.ORGAN_CORE.get().m_49966_();
            case COVER, FLESH -> OrganBlocks.ORGAN_FLESH.get().m_49966_();
            case SHELL -> OrganBlocks.ORGAN_SHELL.get().m_49966_();
            case RIB -> OrganBlocks.ORGAN_RIB.get().m_49966_();
            case RIB_X -> OrganBlocks.ORGAN_RIB.get().m_49966_().m_61124_(OrganRibBlock.AXIS, Direction.Axis.X);
            case RIB_Z -> OrganBlocks.ORGAN_RIB.get().m_49966_().m_61124_(OrganRibBlock.AXIS, Direction.Axis.Z);
            case MEMBRANE -> OrganBlocks.ORGAN_MEMBRANE.get().m_49966_();
            case BRAID -> OrganBlocks.WOVEN_VINE.get().m_49966_();
            case BLISTER -> OrganBlocks.CAVE_BLISTER.get().m_49966_();
            case BLISTER_LUMP -> OrganBlocks.CAVE_BLISTER.get().m_49966_()
                    .m_61124_(CaveBlisterBlock.FORM, CaveBlisterBlock.Form.LUMP);
            case BLISTER_HANG -> OrganBlocks.CAVE_BLISTER.get().m_49966_()
                    .m_61124_(CaveBlisterBlock.FORM, CaveBlisterBlock.Form.LUMP_HANGING);
        };
    }

    /** Sets {@code WITHERED} on states that have it and aren't withered yet; other states pass through. */
    public static BlockState withered(BlockState state) {
        // An already withered state and a state without the property are returned unchanged, as
        // the same instance.
        if (state.m_61138_(OrganTissueBlock.WITHERED) && !state.m_61143_(OrganTissueBlock.WITHERED)) {
            return state.m_61124_(OrganTissueBlock.WITHERED, true);
        }
        return state;
    }

    /**
     * Places one cell unless it may not land: outside the build height, in an unloaded chunk, guarded by ring wards,
     * on an unbreakable block, a block entity, a fluid or an organ core, or on a spot its mode rejects. Returns whether
     * the block was set; non-carve positions that were set are added to {@code placed}.
     */
    public static boolean place(ServerLevel level, Cell cell, @Nullable LongArrayList placed) {
        BlockPos pos = cell.pos();
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return false;
        }
        // Shifting by 4 converts block to chunk coordinates, flooring negatives: x -1 gives chunk
        // -1, x 17 gives chunk 1. This check comes before the block state is read.
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
            return false;
        }
        if (RingWards.guarded(level, pos)) {
            return false;
        }
        BlockState existing = level.m_8055_(pos);
        if (existing.m_60800_(level, pos) < 0.0F || existing.m_155947_() || !existing.m_60819_().m_76178_()) {
            return false;
        }
        // an existing core is never overwritten
        if (existing.m_60713_(OrganBlocks.ORGAN_CORE.get())) {
            return false;
        }
        switch (cell.mode()) {
            case SET -> {
                // Returning false here keeps already-air carve cells out of the count of blocks
                // set.
                if (cell.part() == Part.CARVE && existing.m_60795_()) {
                    return false; // already carved; don't churn the block
                }
            }
            case PUT -> {
                if (!existing.m_60795_() && !existing.m_247087_()) {
                    return false; // only air or replaceable blocks
                }
            }
            case EMBED -> {
                if (!hostable(level, pos)) {
                    return false; // only hostable solid blocks
                }
            }
        }
        // veins need a sturdy top face below them
        if (cell.part() == Part.VEIN
                && !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            return false;
        }
        // a put spill needs a solid block below it
        if (cell.part() == Part.SPILL && cell.mode() == Mode.PUT
                && !level.m_8055_(pos.m_7495_()).m_280555_()) {
            return false;
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.m_7731_(pos, state(cell.part()), 3);
        if (placed != null && cell.part() != Part.CARVE) {
            // Positions are stored packed as longs. Carves are left out because they leave air
            // behind.
            placed.add(pos.m_121878_());
        }
        return true;
    }

    /** One queued batch: cells are placed in list order; {@code next[0]} is the index of the next one. */
    private record Job(ServerLevel level, List<Cell> cells, @Nullable LongArrayList placed, int[] next) {
    }

    /**
     * One queue serves all levels; each job carries its own level and its own placed list.
     */
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();

    /** Queues a batch of placements; they land as {@link #drain} works through the queue. No-op for empty lists. */
    public static void enqueue(ServerLevel level, List<Cell> cells, @Nullable LongArrayList placed) {
        if (!cells.isEmpty()) {
            QUEUE.add(new Job(level, cells, placed, new int[1]));
        }
    }

    /** Places queued cells until the deadline (checked every eight cells); returns the number of cells processed. */
    public static int drain(long deadlineNanos) {
        int placed = 0;
        while (!QUEUE.isEmpty()) {
            Job job = QUEUE.peek();
            while (job.next[0] < job.cells.size()) {
                // The deadline is checked only when a positive multiple of eight cells has been
                // processed, so each call handles at least eight cells when that many are queued,
                // even if the deadline has already passed.
                if (placed > 0 && (placed & 7) == 0 && System.nanoTime() >= deadlineNanos) {
                    return placed;
                }
                // The index is advanced before placing. A cell whose placement throws is therefore
                // skipped on the next call instead of being retried forever. The count includes
                // cells that place() rejected.
                place(job.level, job.cells.get(job.next[0]++), job.placed);
                placed++;
            }
            // A job leaves the queue only once all its cells are done. A partly drained job stays
            // at the head and resumes from next[0] on the next call.
            QUEUE.poll();
        }
        return placed;
    }

    /** Processes the whole queue now. */
    public static int drainAll() {
        // nanoTime() can reach Long.MAX_VALUE only at that exact value, so in practice this runs
        // the queue to empty.
        return drain(Long.MAX_VALUE);
    }

    /** Cells still waiting in the queue. */
    public static int queued() {
        int remaining = 0;
        for (Job job : QUEUE) {
            remaining += job.cells.size() - job.next[0];
        }
        return remaining;
    }

    /**
     * Places carve, shell, membrane and cover cells right away, then the core cells, and queues all other cells.
     * Returns the position of the last core that was placed, or null if none was.
     */
    @Nullable
    public static BlockPos placeWithCore(ServerLevel level, List<Cell> cells, LongArrayList placed) {
        BlockPos core = null;
        List<Cell> cosmetic = new ArrayList<>();
        for (Cell cell : cells) {
            boolean shell = cell.part() == Part.CARVE || cell.part() == Part.SHELL
                    || cell.part() == Part.MEMBRANE || cell.part() == Part.COVER;
            if (shell) {
                place(level, cell, placed);
            } else if (cell.part() != Part.CORE) {
                cosmetic.add(cell);
            }
        }
        // the core goes in after its housing
        for (Cell cell : cells) {
            if (cell.part() == Part.CORE && place(level, cell, placed)) {
                // With several core cells, the last one placed wins.
                core = cell.pos().m_7949_();
            }
        }
        // The same placed list goes to the queued job, so it keeps growing as drain() processes
        // the cosmetic cells.
        enqueue(level, cosmetic, placed);
        return core;
    }

    /** Position hash for shape variety; non-negative result (shape builders compare it mod small ints). */
    public static int hs(int x, int y, int z) {
        // Multiplication overflow wraps, which is intended mixing. The mask clears the sign bit so
        // callers can use % without getting negative remainders. For example, hs(0, 0, 0) is 0, so
        // the origin always passes an "% 2 == 0" test.
        int h = (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
        h = (h ^ (h >>> 13)) * 1540483477;
        return (h ^ (h >>> 15)) & 0x7fffffff;
    }

    /** The nest: a carved seam down from the center to a shelled core cavity, with ribs, roots and veins around it. */
    static List<Cell> seamNest(BlockPos center, Direction.Axis axis, RandomSource rng, FissureTable.Nest nest) {
        List<Cell> cells = new ArrayList<>();
        int depth = Math.max(4, nest.depth);
        int width = Math.max(2, nest.length / 2);
        int salt = rng.m_188502_();
        Direction along = Direction.m_122387_(axis, Direction.AxisDirection.POSITIVE);
        Direction across = along.m_122427_();
        BlockPos heart = center.m_6625_(depth);
        // 1. The carve: deepest in the middle, shallower toward the ends, with roots on one side wall.
        for (int half = -width; half <= width; half++) {
            // With depth 4 and width 2, the heights are 3 at half 0, 2 at ±1 and 1 at ±2. At half
            // 0 the height is always depth - 1, so the deepest carve meets the membrane above the
            // heart.
            int halfHeight = Math.max(1, (int) Math.round((depth - 1) * (1.0 - Math.abs(half) / (double) (width + 1))));
            BlockPos column = center.m_5484_(along, half);
            for (int dy = 1; dy <= halfHeight; dy++) {
                cells.add(new Cell(column.m_6625_(dy), Part.CARVE));
                // The hash uses local offsets, not world coordinates, so every nest of a given
                // size gets the same root pattern. Roots default to EMBED and so only land in
                // solid wall.
                if (dy >= 2 && hs(half, dy, 3) % 2 == 0) {
                    cells.add(new Cell(column.m_6625_(dy).m_121945_(across.m_122424_()), Part.ROOT));
                }
            }
        }
        // 2. Shell on every side of the core but the top, a membrane above it.
        for (Direction side : Direction.values()) {
            if (side != Direction.UP) {
                cells.add(new Cell(heart.m_121945_(side), Part.SHELL));
            }
        }
        // This comes after the carve cells in the list. Because both are placed in list order, the
        // membrane replaces the bottom carve instead of being carved away.
        cells.add(new Cell(heart.m_7494_(), Part.MEMBRANE));
        cells.add(new Cell(heart, Part.CORE));
        // 3. Ribs: arches across the seam at every other step along it.
        Part rib = across.m_122434_() == Direction.Axis.X ? Part.RIB_X : Part.RIB_Z;
        // With width 2, arches stand at half -1 and 1. Each arch has five cells: two blocks out at
        // center height, one out and one up, and one straight up.
        for (int half = -(width - 1); half <= width - 1; half += 2) {
            BlockPos column = center.m_5484_(along, half);
            // PUT lets ribs fill only air or replaceable blocks, so they never cut into terrain.
            cells.add(new Cell(column.m_5484_(across.m_122424_(), 2), rib, Mode.PUT));
            cells.add(new Cell(column.m_121945_(across.m_122424_()).m_7494_(), rib, Mode.PUT));
            cells.add(new Cell(column.m_7494_(), rib, Mode.PUT));
            cells.add(new Cell(column.m_121945_(across).m_7494_(), rib, Mode.PUT));
            cells.add(new Cell(column.m_5484_(across, 2), rib, Mode.PUT));
        }
        // 4. Root runs leading away from both ends of the seam.
        run(cells, center.m_5484_(along, -(width + 1)).m_7495_(), along.m_122424_(), across, 5, Part.ROOT, salt + 5);
        run(cells, center.m_5484_(along, width + 1).m_7495_(), along, across, 5, Part.ROOT, salt + 6);
        // 5. Vein runs leading away from both sides of the seam.
        run(cells, center.m_5484_(along, -2).m_5484_(across.m_122424_(), 2), across.m_122424_(), along, 5, Part.VEIN,
                salt + 7);
        run(cells, center.m_5484_(along, 2).m_5484_(across.m_122424_(), 2), across.m_122424_(), along, 4, Part.VEIN,
                salt + 8);
        run(cells, center.m_5484_(along, -3).m_5484_(across, 2), across, along, 5, Part.VEIN, salt + 9);
        run(cells, center.m_5484_(along, 3).m_5484_(across, 2), across, along, 4, Part.VEIN, salt + 10);
        return cells;
    }

    /** A hash-wandered run: per cell, keep the heading or step to {@code toward} or its opposite — tendrils instead of rulers. */
    private static void run(List<Cell> out, BlockPos start, Direction forward, Direction toward, int count, Part part, int salt) {
        BlockPos cursor = start;
        for (int i = 0; i < count; i++) {
            out.add(new Cell(cursor, part));
            // The hash uses x and z only, so a wandering run makes the same turns at the same
            // column whatever its height. Each sidestep adds an extra cell, so a run yields
            // between count and 2 * count cells.
            if (hs(cursor.m_123341_(), cursor.m_123343_(), salt) % 3 == 0) {
                cursor = cursor.m_121945_(
                        (hs(cursor.m_123341_(), cursor.m_123343_(), salt + 1) & 1) == 0 ? toward : toward.m_122424_());
                out.add(new Cell(cursor, part));
            }
            cursor = cursor.m_121945_(forward);
        }
    }

    /**
     * Whether the borer fits at the seat: the column from the seat up to 7 blocks above and the 3x3 layer 6 blocks
     * above must all be air.
     */
    public static boolean rootStockFits(BlockGetter level, BlockPos seat) {
        // The column and the layer at 6 cover the rib and the shell cells. The bulb's side cells
        // are not checked because they are PUT and skip occupied spots anyway.
        for (int dy = 0; dy <= 7; dy++) {
            if (!level.m_8055_(seat.m_6630_(dy)).m_60795_()) {
                return false;
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.m_8055_(seat.m_7918_(dx, 6, dz)).m_60795_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The borer: a flesh bulb on the seat, a rib and a shell cap above it, root arms sweeping out and down from it in
     * every horizontal direction and two diagonals, and a core inside the bulb.
     */
    static List<Cell> rootStock(BlockPos seat, Direction.Axis axis, RandomSource rng, FissureTable.Nest nest) {
        List<Cell> cells = new ArrayList<>();
        // 1. The bulb: an ellipsoid of flesh with these semi-axes.
        double bulbA = 1.6;
        double bulbB = 2.3;
        double bulbC = 1.6;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 0; dy <= 4; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The loops span ±2, but at dx = ±2 the first term alone is 4 / 2.56 ≈ 1.56,
                    // so the bulb only reaches ±1 horizontally. For example, (1, 2, 1) gives about
                    // 0.78 and is in, while (1, 0, 1) gives about 1.54 and is out.
                    double t = (dx * dx) / (bulbA * bulbA) + ((dy - 2) * (dy - 2)) / (bulbB * bulbB) + (dz * dz) / (bulbC * bulbC);
                    if (t <= 1.0) {
                        // Flesh is PUT, so it cannot overwrite the core at (1, 2, 1) if the core
                        // is placed first.
                        cells.add(new Cell(seat.m_7918_(dx, dy, dz), Part.FLESH, Mode.PUT));
                    }
                }
            }
        }
        // 1b. A rib at 5, a 3x3 shell layer at 6 and one shell block at 7.
        cells.add(new Cell(seat.m_6630_(5), Part.RIB));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                cells.add(new Cell(seat.m_7918_(dx, 6, dz), Part.SHELL, Mode.PUT));
            }
        }
        cells.add(new Cell(seat.m_6630_(7), Part.SHELL, Mode.PUT));
        // 2. Root arms: {distance, height} offsets; the sweep is put into open space, the pour embeds into the ground.
        int[][] sweep = {{2, 4}, {3, 4}, {4, 3}, {4, 2}, {5, 1}, {5, 0}};
        int[][] pour = {{5, -1}, {6, -2}, {6, -3}, {7, -4}, {7, -5}};
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int[] o : sweep) {
                cells.add(new Cell(seat.m_5484_(side, o[0]).m_6630_(o[1]), Part.ROOT, Mode.PUT));
            }
            for (int[] o : pour) {
                cells.add(new Cell(seat.m_5484_(side, o[0]).m_6630_(o[1]), Part.ROOT, Mode.EMBED));
            }
        }
        int[][] twigs = {{1, 4}, {2, 4}, {3, 3}, {3, 2}, {4, 1}, {4, 0}};
        // Only two diagonal quadrants get twigs.
        for (int[] quadrant : new int[][]{{-1, 1}, {1, -1}}) {
            for (int[] o : twigs) {
                cells.add(new Cell(seat.m_7918_(quadrant[0] * o[0], o[1], quadrant[1] * o[0]), Part.ROOT, Mode.PUT));
            }
            cells.add(new Cell(seat.m_7918_(quadrant[0] * 4, -1, quadrant[1] * 4), Part.ROOT, Mode.EMBED));
        }
        // 3. The core, inside the bulb.
        cells.add(new Cell(seat.m_7918_(1, 2, 1), Part.CORE));
        return cells;
    }

    /**
     * The small borer: a core one block below the seat, shelled on its sides and below, with a two-block flesh cover
     * above and root cords stepping down and outward in each horizontal direction.
     */
    static List<Cell> smallBorer(BlockPos seat, Direction.Axis axis, RandomSource rng, FissureTable.Nest nest) {
        List<Cell> cells = new ArrayList<>();
        BlockPos mouth = seat.m_7495_();
        // 1. Shell around the core's sides and below it.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            cells.add(new Cell(mouth.m_121945_(side), Part.SHELL));
        }
        cells.add(new Cell(mouth.m_7495_(), Part.SHELL));
        // 2. Flesh cover above the core.
        cells.add(new Cell(seat, Part.COVER, Mode.PUT));
        cells.add(new Cell(seat.m_7494_(), Part.COVER, Mode.PUT));
        // 3. Root cords: down one block per step, outward every second step.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // The cords start below the bottom shell. Relative to the mouth, they pass through y
            // -2, then -3 and -4 one block out, then -5 and -6 two blocks out.
            BlockPos at = mouth.m_7495_();
            for (int i = 1; i <= 5; i++) {
                at = at.m_7495_();
                if (i % 2 == 0) {
                    at = at.m_121945_(side);
                }
                cells.add(new Cell(at, Part.ROOT));
            }
        }
        // 4. The core.
        cells.add(new Cell(mouth, Part.CORE));
        return cells;
    }

    /** Arm angle offsets in degrees from {@code theta}, used by {@link #armPath}. */
    static final double[] ARM_DEG = {-75, -48, -20, 8, 34, 62};

    /**
     * A mound of spill cells on the ground around the seat, turned toward {@code theta}; a NaN {@code theta} gives a
     * smaller unturned mound.
     */
    public static List<Cell> mouthMound(BlockPos seat, double theta, int salt) {
        List<Cell> out = new ArrayList<>();
        double ox = Double.isNaN(theta) ? 0 : Math.cos(theta);
        double oz = Double.isNaN(theta) ? 0 : Math.sin(theta);
        int reach = Double.isNaN(theta) ? 2 : 3;
        for (int i = -reach; i <= reach; i++) {
            for (int j = -1; j <= 3; j++) {
                // This rotates an offset (i across, j along) toward theta. With theta 0, dx = j
                // and dz = i. Rounding can map two offsets onto one cell, which produces duplicate
                // cells.
                int dx = Double.isNaN(theta) ? i : (int) Math.round(-oz * i + ox * j);
                int dz = Double.isNaN(theta) ? j - 1 : (int) Math.round(ox * i + oz * j);
                if (Double.isNaN(theta) && Math.abs(dz) > reach) {
                    continue;
                }
                out.add(new Cell(seat.m_7918_(dx, 0, dz), Part.SPILL, Mode.PUT));
                // The second layer depends on i, j and salt only, so with the same salt it has the
                // same shape at any seat.
                if (Math.abs(i) <= 1 && j <= 2 && hs(i, j, salt + 3) % 2 == 0) {
                    out.add(new Cell(seat.m_7918_(dx, 1, dz), Part.SPILL, Mode.PUT));
                }
            }
        }
        return out;
    }

    /**
     * One arm's x/z path as a jittered walk outward. With a NaN {@code theta} the arms are spread evenly around the
     * circle; otherwise each arm is offset from {@code theta} by {@link #ARM_DEG}.
     */
    public static int[][] armPath(int arm, int arms, double theta, int salt) {
        double base;
        if (Double.isNaN(theta)) {
            // max(1, arms) avoids a division by zero when arms is 0. For example, arm 1 of 4 gives
            // base π/2, so the walk starts near x 0, z 3.
            base = 2 * Math.PI * arm / Math.max(1, arms);
        } else {
            // Arms past the sixth reuse angles from the start of ARM_DEG.
            base = theta + Math.toRadians(ARM_DEG[arm % ARM_DEG.length]);
        }
        // The length is between 7 and 11 cells.
        int len = 7 + hs(arm, 1, salt + 7) % 5;
        int[][] path = new int[len][];
        double ang = base;
        double x = Math.cos(base) * 2;
        double z = Math.sin(base) * 2;
        double ux = Double.isNaN(theta) ? Math.cos(base) : Math.cos(theta);
        double uz = Double.isNaN(theta) ? Math.sin(base) : Math.sin(theta);
        x += ux * 1;
        z += uz * 1;
        for (int k = 0; k < len; k++) {
            // Each step turns by at most about ±0.25 rad (hash fraction in [-0.5, 0.5) times 0.5).
            // Turns accumulate, so arms curve instead of zigzagging.
            ang += ((hs(arm, k, salt + 11) % 1000) / 1000.0 - 0.5) * 0.5;
            x += Math.cos(ang);
            z += Math.sin(ang);
            path[k] = new int[] {(int) Math.round(x), (int) Math.round(z)};
        }
        return path;
    }

    /**
     * The first hostable block below {@code top}, then beside it, then above it; null if there is none.
     */
    static BlockPos rootHost(BlockGetter level, BlockPos top) {
        // The order is below first, then the four sides, then above; the first hostable block
        // wins.
        BlockPos below = top.m_7495_();
        if (hostable(level, below)) {
            return below;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos beside = top.m_121945_(d);
            if (hostable(level, beside)) {
                return beside;
            }
        }
        BlockPos above = top.m_7494_();
        return hostable(level, above) ? above : null;
    }

    /**
     * Whether a block can host an embedded growth: not air, fluid, a block entity or unbreakable, not organ tissue,
     * a core, woven vine or a cave blister, and solid.
     */
    static boolean hostable(BlockGetter level, BlockPos pos) {
        BlockState h = level.m_8055_(pos);
        if (h.m_60795_() || !h.m_60819_().m_76178_() || h.m_155947_()) {
            return false;
        }
        if (h.m_60800_(level, pos) < 0.0F) {
            return false; // unbreakable
        }
        if (h.m_60734_() instanceof OrganTissueBlock
                || h.m_60713_(OrganBlocks.ORGAN_CORE.get())
                || h.m_60713_(OrganBlocks.WOVEN_VINE.get())
                || h.m_60713_(OrganBlocks.CAVE_BLISTER.get())) {
            return false; // organ growths never host other growths
        }
        return h.m_60838_(level, pos);
    }
}
