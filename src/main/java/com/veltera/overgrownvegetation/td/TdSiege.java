package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.BarbedWireBlock;
import com.veltera.overgrownvegetation.block.RepellentLampBlock;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.RepellentLamps;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.entity.InvaderNavigation;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.goal.SwarmAttacker;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSiegeHooks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tower-defence siege: picking and breaking the blocks a ground swarm needs to
 * clear to reach its target.
 *
 * <p>A breach is planned from the mob toward the target: first a wall on the
 * line to the target ({@link Scan}) or, when the target lies below, a shaft
 * ({@link Column}); failing that, an active repellent lamp near the route.
 * Without either the swarm keeps besieging.
 *
 * <p>All block reads go through loaded-chunk accessors, so scans never force
 * chunks to load.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdSiege {

    /** How far ahead the wall scan looks. */
    static final double SCAN_DISTANCE = 8.0;

    /** Envelope extent in blocks per axis. */
    static final int MAX_ENVELOPE = 3;

    /** Minimum face width, in cells, a swarm breach is planned for. */
    static final int SWARM_HOLE_CELLS = 3;

    /** Largest cross-section, in cells per axis, a hole is planned for. */
    static final int MAX_HOLE_CELLS = 4;

    /** How long an unstruck crack lingers before it is cleared. */
    private static final long DIG_KEEP_TICKS = 60L;

    static final int SIDESTEP = 2;

    /** Collision height at foot level that a mob steps over rather than breaks. */
    static final double STEP_HEIGHT = 0.6;

    /** How far down a scan may step into a lower column. */
    static final int MAX_DROP = 2;

    /** How far the next hole may lie from the last one for a breach to carry on. */
    static final int CHAIN_REACH = 2;

    /** Siege bookkeeping runs once every this many ticks, at {@link #CHECK_PHASE}. */
    static final int CHECK_INTERVAL_TICKS = 20;
    private static final int CHECK_PHASE = 7;
    static final int BREACH_STALL_TICKS = 400; // 20 s
    static final int SKIP_TICKS = BREACH_STALL_TICKS * 3; // 60 s
    /** How long a siege may land no hits before a breach is sought. */
    static final int SIEGE_STALL_TICKS = 200;
    /** How recent a hit on the swarm's target still counts as fighting. */
    static final int FIGHT_GRACE_TICKS = 100;
    /**
     * Horizontal distance from the target block's centre beyond which a live swarm target is
     * fought rather than dug toward.
     */
    static final double DEFENDER_IN_BASE_RANGE = 16.0;
    static final double LAMP_NOTICE_MARGIN = 6.0;
    /**
     * Lamps farther than this from the target block's centre are never breached.
     */
    static final double LAMP_BASE_RANGE = 48.0;

    /** How far beyond the lamp radius a lamp may lie off the mob's line to the target. */
    private static final double LAMP_PATH_SLACK = 1.0;
    /**
     * Added to the search radius to give the length of the wall scan toward a lamp.
     */
    private static final double LAMP_SCAN_EXTRA = 2.0;

    /**
     * Minimum ticks between hit sounds on one block.
     */
    private static final int SOUND_INTERVAL_TICKS = 10;
    /**
     * Longest gap between resends of an unchanged crack overlay.
     */
    private static final int CRACK_RESEND_TICKS = 100;

    /** Per-level mutable siege state; never saved. */
    private static final Map<ResourceKey<Level>, LevelState> LEVELS = new ConcurrentHashMap<>();

    public static void install() {
        SwarmSiegeHooks.setBreachPicker(TdSiege::pick);
        SwarmSiegeHooks.setBlockStrike(TdSiege::strike);
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        install();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Siege state for an unloaded dimension is dropped.
        if (event.getLevel() instanceof ServerLevel level) LEVELS.remove(level.dimension());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LEVELS.clear();
    }

    // --- picking ----------------------------------------------------------

    /**
     * The block the swarm should break next, or {@code null} to keep besieging.
     * Consulted through {@link SwarmSiegeHooks}.
     */
    @Nullable
    static BlockPos pick(Mob mob, Swarm swarm) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        BlockPos target = swarm.targetBlock();
        if (!TdEvents.isSiegeLive(level, target)) return null;
        // A living target far from the block is fought, not dug toward.
        LivingEntity fighting = swarm.target();
        if (fighting != null && fighting.isAlive()
                && horizontalSq(fighting.position(), Vec3.atCenterOf(target))
                        > DEFENDER_IN_BASE_RANGE * DEFENDER_IN_BASE_RANGE) {
            return null;
        }
        // Breaches are planned only for a mob standing or swimming, since scans start from its
        // feet.
        if (!mob.onGround() && !mob.isInWater()) return null;
        long now = level.getGameTime();
        if (TdBridges.onLegsBlocked(level, mob, swarm, target, now)) {
            return null;
        }
        LevelState state = state(level);
        UUID swarmId = swarm.id();
        Predicate<BlockPos> skipped = pos -> state.skipped(swarmId, pos, now);
        Breach breach = findBreach(level, mob, swarm, target, skipped, now);
        if (breach == null) breach = lampBreach(level, mob, swarm, target, skipped, now);
        if (breach == null) return null;
        // Replaces any breach already recorded for the swarm.
        state.breaches.put(swarmId, breach);
        return breach.pos;
    }

    /**
     * A wall on the line from the mob to the target or, when the target lies
     * below, a shaft down to it.
     */
    @Nullable
    private static Breach findBreach(ServerLevel level, Mob mob, Swarm swarm, BlockPos target,
            Predicate<BlockPos> skipped, long now) {
        // blocks() never exceeds MAX_ENVELOPE, so after these max calls both the width and the
        // height come out as 3.
        int width = Math.max(blocks(envelopeWidth(swarm, mob)), SWARM_HOLE_CELLS);
        int height = Math.max(blocks(envelopeHeight(swarm, mob)), MAX_ENVELOPE);
        Scan scan = Scan.of(mob.position(), target, width, height, SCAN_DISTANCE);
        Hole hole = scan != null ? scan.findHole(level, target, target, skipped) : null;
        if (hole != null) {
            Breach out = new Breach(hole.first(), now, scan, null, target);
            out.cells.addAll(hole.cells());
            return out;
        }
        // No wall ahead: if the target is below, dig down to it.
        if (!Column.below(mob.position(), target)) return null;
        Column column = Column.toward(level, mob.position(), target, target, width);
        hole = column != null ? column.findHole(level, target, skipped) : null;
        if (hole == null) return null;
        Breach out = new Breach(hole.first(), now, null, column, target);
        out.cells.addAll(hole.cells());
        return out;
    }

    private static float envelopeWidth(Swarm swarm, Mob mob) {
        InvaderNavigation.Envelope env = swarm.envelope();
        return env != null ? env.width() : mob.getBbWidth();
    }

    private static float envelopeHeight(Swarm swarm, Mob mob) {
        InvaderNavigation.Envelope env = swarm.envelope();
        return env != null ? env.height() : mob.getBbHeight();
    }

    /** The first breakable wall block on the line from {@code from} to {@code target}. */
    @Nullable
    public static BlockPos scanWall(ServerLevel level, Vec3 from, BlockPos target, int width, int height) {
        Scan scan = Scan.of(from, target, width, height, SCAN_DISTANCE);
        return scan != null ? scan.find(level, target, target, pos -> false) : null;
    }

    /** The first block to break in a shaft down to a target below {@code from}. */
    @Nullable
    public static BlockPos scanCover(ServerLevel level, Vec3 from, BlockPos target, @Nullable BlockPos exit) {
        if (!Column.below(from, target)) return null;
        Column column = Column.toward(level, from, target, exit);
        return column != null ? column.find(level, exit, pos -> false) : null;
    }

    /** Blocks of cross-section needed to fit {@code extent} metres per axis. */
    private static int blocks(float extent) {
        // Worked: 0.6 gives floor(1.6) = 1, 1.0 gives 2, 2.5 gives 3, and anything from 3.0 up is
        // capped at 3.
        return Mth.clamp(Mth.floor(extent + 1.0F), 1, MAX_ENVELOPE);
    }

    /** The cell to break first and every breakable cell of the blocking section. */
    record Hole(BlockPos first, List<BlockPos> cells) {
    }

    /**
     * A walk from the mob toward a target, column by column along the ray,
     * looking for the first cross-section the envelope cannot pass. The
     * envelope's width is laid out across the dominant axis of travel.
     */
    record Scan(double ox, double oz, int feetY, double dirX, double dirZ, double distance,
                int width, int height, int side, boolean alongX) {

        /** {@link #passable} result: the envelope cannot move into this column. */
        private static final int BLOCKED = Integer.MIN_VALUE;
        /** {@link #passable} result: unloaded terrain or too deep a drop; the scan gives up. */
        private static final int STOP = Integer.MIN_VALUE + 1;

        @Nullable
        static Scan of(Vec3 from, BlockPos target, int width, int height, double distance) {
            double dx = target.getX() + 0.5 - from.x;
            double dz = target.getZ() + 0.5 - from.z;
            double length = Math.sqrt(dx * dx + dz * dz);
            // A mob standing on the target column's centre has no horizontal direction to scan
            // along.
            if (length < 0.001) return null;
            boolean alongX = Math.abs(dx) >= Math.abs(dz);
            // Which half of its column the mob stands in; even widths extend toward it.
            double lateral = alongX ? from.z : from.x;
            // side is +1 when the mob stands in the upper half of its column across the travel
            // axis. Flooring keeps this right for negative coordinates: z = -10.3 has a fraction
            // of 0.7 and gives +1.
            int side = lateral - Math.floor(lateral) >= 0.5 ? 1 : -1;
            // The 0.001 nudge keeps feet resting at 63.9999 on layer 64. Width and height are
            // clamped to 1..MAX_HOLE_CELLS, so envelopeOffsets sees at most 4.
            return new Scan(from.x, from.z, Mth.floor(from.y + 0.001),
                    dx / length, dz / length, Math.min(distance, length),
                    Mth.clamp(width, 1, MAX_HOLE_CELLS), Mth.clamp(height, 1, MAX_HOLE_CELLS),
                    side, alongX);
        }

        @Nullable
        BlockPos find(ServerLevel level, @Nullable BlockPos goal, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            Hole hole = findHole(level, goal, end, skipped);
            return hole != null ? hole.first() : null;
        }

        @Nullable
        Hole findHole(ServerLevel level, @Nullable BlockPos goal, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            // Grid traversal along the ray. cx/cz is the current column, nextX/nextZ is the ray
            // length at which the next X or Z boundary is crossed, and deltaX/deltaZ is the ray
            // length of one whole column. With ox = 10.3 and dirX = 0.5, the first X boundary lies
            // 0.7 / 0.5 = 1.4 along the ray, and each later one lies 2.0 further on.
            int cx = Mth.floor(ox);
            int cz = Mth.floor(oz);
            // A component within 1e-9 of zero counts as no movement on that axis. That axis's
            // boundary distance is then infinite, so it is never chosen.
            int stepX = dirX > 1.0e-9 ? 1 : dirX < -1.0e-9 ? -1 : 0;
            int stepZ = dirZ > 1.0e-9 ? 1 : dirZ < -1.0e-9 ? -1 : 0;
            double nextX = stepX == 0 ? Double.POSITIVE_INFINITY
                    : (stepX > 0 ? cx + 1.0 - ox : ox - cx) / Math.abs(dirX);
            double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY
                    : (stepZ > 0 ? cz + 1.0 - oz : oz - cz) / Math.abs(dirZ);
            double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dirX);
            double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dirZ);

            int floor = feetY;
            int[] offsets = envelopeOffsets();
            int[] candidates = candidateOffsets(offsets);
            for (int advances = 0; advances < 64; advances++) {
                // Step into whichever column boundary the ray crosses first.
                double enter;
                // On an exact tie, the Z boundary is taken first.
                if (nextX < nextZ) {
                    enter = nextX;
                    cx += stepX;
                    nextX += deltaX;
                } else {
                    enter = nextZ;
                    cz += stepZ;
                    nextZ += deltaZ;
                }
                // enter is the ray length at which this column is entered. The distance was capped
                // at the target's range, so the walk never passes the target.
                if (enter > distance) return null;
                // Never dig into the goal's own column.
                if (goal != null && cx == goal.getX() && cz == goal.getZ()) return null;
                // passable returns the new feet Y whenever the envelope fits, so later columns are
                // tested from the floor the walk actually reached after a step up or a drop.
                int nextFloor = passable(level, cx, cz, floor, offsets);
                if (nextFloor == STOP) return null;
                if (nextFloor != BLOCKED) {
                    floor = nextFloor;
                    continue;
                }
                // Blocked: the first breakable cell, then the whole breakable
                // section it belongs to.
                BlockPos hit = firstBreakable(level, cx, cz, floor, candidates, end, skipped);
                if (hit == null) return null; // nothing here may be broken
                List<BlockPos> cells = sectionCells(level, cx, cz, floor, offsets, end, skipped);
                // The first breakable cell may lie up to two cells outside the envelope, where
                // sectionCells does not look. In that case the hole shrinks to that single cell.
                if (!cells.contains(hit)) {
                    cells.clear();
                    cells.add(hit);
                }
                return new Hole(hit, cells);
            }
            return null;
        }

        /** The envelope's breakable cross-section at one ray column. */
        private List<BlockPos> sectionCells(ServerLevel level, int cx, int cz, int floor,
                int[] offsets, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            List<BlockPos> out = new ArrayList<>(offsets.length * height);
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Cells come out bottom layer first.
            for (int dy = 0; dy < height; dy++) {
                for (int offset : offsets) {
                    column(cursor, cx, cz, offset, floor + dy);
                    BlockState state = loadedState(level, cursor);
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(level, cursor);
                    // Low blockers at foot level are stepped over, not broken.
                    if (shape.isEmpty() || (dy == 0 && shape.max(Direction.Axis.Y) <= STEP_HEIGHT)) continue;
                    BlockPos cell = cursor.immutable();
                    if (skipped.test(cell) || !breakable(level, cell, state, end)) continue;
                    out.add(cell);
                }
            }
            return out;
        }

        /**
         * Whether the envelope can move into this column: the new feet Y when it
         * can walk in, step up one block or drop up to {@link #MAX_DROP} blocks,
         * {@link #BLOCKED} when it cannot, {@link #STOP} when the terrain is
         * unloaded or the drop too deep.
         */
        private int passable(ServerLevel level, int cx, int cz, int floor, int[] offsets) {
            boolean blocked = false;
            boolean headClear = true;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int offset : offsets) {
                for (int dy = 0; dy < height; dy++) {
                    column(cursor, cx, cz, offset, floor + dy);
                    BlockState state = loadedState(level, cursor);
                    if (state == null) return STOP;
                    VoxelShape shape = state.getCollisionShape(level, cursor);
                    if (shape.isEmpty()) continue;
                    double max = shape.max(Direction.Axis.Y);
                    if (dy == 0 && max <= STEP_HEIGHT) continue;
                    blocked = true;
                    // Stepping is possible only when every blocker sits at foot level and is no
                    // taller than a block. Anything in a higher layer, or a foot-level shape over
                    // 1.0 tall such as a fence, rules it out.
                    if (dy > 0 || max > 1.0) headClear = false;
                }
            }
            if (!blocked) {
                // Open column: find the floor below, at most MAX_DROP blocks down.
                int y = floor;
                // Only the envelope's centre column is probed for ground. With feet at 64, air at
                // 63 and 62, and ground at 61, this returns 62 after a two-block drop. If 61 is
                // air as well, the result is STOP.
                for (int drop = 0;; drop++) {
                    column(cursor, cx, cz, 0, y - 1);
                    BlockState below = loadedState(level, cursor);
                    if (below == null) return STOP;
                    if (!below.getCollisionShape(level, cursor).isEmpty()) return y;
                    if (drop >= MAX_DROP) return STOP;
                    y--;
                }
            }
            if (!headClear) return BLOCKED;
            // Only the bottom layer is in the way: step up if there is headroom.
            for (int offset : offsets) {
                // A step up lifts the envelope one block, so the layer just above its current top
                // must be open in every column.
                column(cursor, cx, cz, offset, floor + height);
                BlockState state = loadedState(level, cursor);
                if (state == null) return STOP;
                if (!state.getCollisionShape(level, cursor).isEmpty()) return BLOCKED;
            }
            // A step always goes up exactly one block.
            return floor + 1;
        }

        @Nullable
        private BlockPos firstBreakable(ServerLevel level, int cx, int cz, int floor,
                int[] candidates, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Candidates are tried column by column, each from its bottom layer up, so the lowest
            // breakable cell of the centre column wins.
            for (int offset : candidates) {
                for (int dy = 0; dy < height; dy++) {
                    column(cursor, cx, cz, offset, floor + dy);
                    BlockState state = loadedState(level, cursor);
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(level, cursor);
                    if (shape.isEmpty() || (dy == 0 && shape.max(Direction.Axis.Y) <= STEP_HEIGHT)) continue;
                    BlockPos cell = cursor.immutable();
                    if (!skipped.test(cell) && breakable(level, cell, state, end)) return cell;
                }
            }
            return null;
        }

        private void column(BlockPos.MutableBlockPos cursor, int cx, int cz, int offset, int y) {
            if (alongX) cursor.set(cx, y, cz + offset);
            else cursor.set(cx + offset, y, cz);
        }

        /** Envelope column offsets across the travel axis; even widths extend toward {@link #side}. */
        private int[] envelopeOffsets() {
            return switch (width) {
                case 1 -> new int[] { 0 };
                case 2 -> new int[] { 0, side };
                case 3 -> new int[] { 0, -1, 1 };
                default -> new int[] { 0, -1, 1, 2 * side };
            };
        }

        /**
         * The envelope's offsets followed by up to two cells beyond each edge,
         * nearest first, ties broken toward {@link #side}.
         */
        private int[] candidateOffsets(int[] offsets) {
            int low = 0;
            int high = 0;
            for (int offset : offsets) {
                low = Math.min(low, offset);
                high = Math.max(high, offset);
            }
            List<Integer> ordered = new ArrayList<>(4);
            for (int i = 1; i <= 2; i++) {
                ordered.add(high + i);
                ordered.add(low - i);
            }
            // Worked order for offsets {0, 1} with side +1: the edges 2, -1, 3, -2 sort to -1, 2,
            // -2, 3, with 2 winning its tie with -2 because it lies toward side. The full result
            // is 0, 1, -1, 2, -2, 3.
            ordered.sort((a, b) -> {
                int byDistance = Integer.compare(Math.abs(a), Math.abs(b));
                if (byDistance != 0) return byDistance;
                int aSide = Integer.signum(a) == side ? 1 : 0;
                int bSide = Integer.signum(b) == side ? 1 : 0;
                return Integer.compare(bSide, aSide);
            });
            int[] out = new int[offsets.length + ordered.size()];
            System.arraycopy(offsets, 0, out, 0, offsets.length);
            for (int i = 0; i < ordered.size(); i++) out[offsets.length + i] = ordered.get(i);
            return out;
        }
    }

    /**
     * A vertical shaft down toward a target below the mob, dug in the target's
     * column or, when that cannot be dug, in the nearest horizontal neighbour.
     */
    record Column(int keyX, int keyZ, int minX, int maxX, int minZ, int maxZ,
                  int topY, int bottomY) {

        /** Whether the target block's top sits at least a block below the mob's feet. */
        static boolean below(Vec3 mob, BlockPos target) {
            // With feet at 64.0, a target at Y 62 counts (63 <= 63.001), but one at Y 63 does not.
            // The 0.001 absorbs feet sitting just under a whole number.
            return target.getY() + 1.0 <= mob.y - 1.0 + 0.001;
        }

        /**
         * The shaft to dig, or {@code null} when neither the target's column nor
         * any neighbour can be dug.
         */
        @Nullable
        static Column toward(ServerLevel level, Vec3 mob, BlockPos target, @Nullable BlockPos end) {
            return toward(level, mob, target, end, 1);
        }

        @Nullable
        static Column toward(ServerLevel level, Vec3 mob, BlockPos target, @Nullable BlockPos end, int width) {
            int cells = Math.max(1, width);
            // The footprint is centred on the key cell, evenly for odd sizes and leaning positive
            // for even ones: 3 cells span -1..1, 2 span 0..1, and 4 span -1..2.
            int minOffset = -((cells - 1) / 2);
            int maxOffset = minOffset + cells - 1;
            int floor = Mth.floor(mob.y + 0.001);
            int keyX = target.getX();
            int keyZ = target.getZ();
            // The target's own shaft runs from the mob's feet layer down to the layer just above
            // the target, so the target block is never part of it.
            Column center = new Column(keyX, keyZ, keyX + minOffset, keyX + maxOffset,
                    keyZ + minOffset, keyZ + maxOffset, floor, target.getY() + 1);
            if (center.diggable(level, end)) return center;

            List<Column> neighbours = new ArrayList<>(4);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int sx = dir.getStepX();
                int sz = dir.getStepZ();
                int columnX = keyX + sx;
                int columnZ = keyZ + sz;
                // A neighbour's footprint starts on the adjacent column and extends away from the
                // target for the full width. With 3 cells, the east neighbour covers X
                // key+1..key+3 and Z key-1..key+1. Neighbour shafts reach down to the target's own
                // layer.
                int minX = sx == 0 ? keyX + minOffset : Math.min(columnX, keyX + sx * cells);
                int maxX = sx == 0 ? keyX + maxOffset : Math.max(columnX, keyX + sx * cells);
                int minZ = sz == 0 ? keyZ + minOffset : Math.min(columnZ, keyZ + sz * cells);
                int maxZ = sz == 0 ? keyZ + maxOffset : Math.max(columnZ, keyZ + sz * cells);
                neighbours.add(new Column(columnX, columnZ, minX, maxX, minZ, maxZ,
                        floor, target.getY()));
            }
            // The neighbour nearest the mob comes first. List.sort is stable, so equal distances
            // keep the plane's iteration order.
            neighbours.sort(Comparator.comparingDouble(c ->
                    (c.keyX + 0.5 - mob.x) * (c.keyX + 0.5 - mob.x)
                            + (c.keyZ + 0.5 - mob.z) * (c.keyZ + 0.5 - mob.z)));
            for (Column neighbour : neighbours) {
                if (neighbour.diggable(level, end)) return neighbour;
            }
            return null;
        }

        /** Whether every cell of the key column is loaded and either open or breakable. */
        boolean diggable(ServerLevel level, @Nullable BlockPos end) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Only the key column decides whether a shaft is diggable; the rest of the footprint
            // is not checked.
            for (int y = topY; y >= bottomY; y--) {
                cursor.set(keyX, y, keyZ);
                BlockState state = loadedState(level, cursor);
                if (state == null) return false; // unloaded
                if (!state.getCollisionShape(level, cursor).isEmpty()
                        && !breakable(level, cursor, state, end)) return false;
            }
            return true;
        }

        @Nullable
        BlockPos find(ServerLevel level, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            Hole hole = findHole(level, end, skipped);
            return hole != null ? hole.first() : null;
        }

        /**
         * The highest layer with anything to break: the key cell first, then the
         * rest of the shaft's footprint, nearest first.
         */
        @Nullable
        Hole findHole(ServerLevel level, @Nullable BlockPos end, Predicate<BlockPos> skipped) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int y = topY; y >= bottomY; y--) {
                BlockPos centre = null;
                cursor.set(keyX, y, keyZ);
                BlockState state = loadedState(level, cursor);
                if (state == null) return null; // unloaded
                if (!state.getCollisionShape(level, cursor).isEmpty()) {
                    centre = cursor.immutable();
                    // A solid key cell that cannot be broken, or is being skipped, ends the shaft
                    // here rather than being dug around.
                    if (skipped.test(centre) || !breakable(level, centre, state, end)) return null;
                }
                List<BlockPos> ring = new ArrayList<>();
                for (int x = minX; x <= maxX; x++)
                    for (int z = minZ; z <= maxZ; z++) {
                        if (x == keyX && z == keyZ) continue;
                        cursor.set(x, y, z);
                        BlockState around = loadedState(level, cursor);
                        if (around == null) return null; // unloaded
                        if (around.getCollisionShape(level, cursor).isEmpty()) continue;
                        BlockPos cell = cursor.immutable();
                        if (!skipped.test(cell) && breakable(level, cell, around, end)) ring.add(cell);
                    }
                // Layers with nothing to break are passed over, so an open stretch of shaft costs
                // no strikes.
                if (centre == null && ring.isEmpty()) continue;
                int layer = y;
                // Ring cells are ordered by distance from the key cell in the same layer. The key
                // cell, when solid, goes in front of them.
                ring.sort(Comparator.comparingDouble(pos -> pos.distSqr(new BlockPos(keyX, layer, keyZ))));
                if (centre != null) ring.add(0, centre);
                return new Hole(ring.get(0), ring);
            }
            return null;
        }
    }

    /**
     * Whether a siege may break this block: loaded, not air, not the protected
     * {@code end} or a repellent lamp, not an unbreakable or special vanilla
     * block, and with no fluid other than water in or next to it.
     */
    static boolean breakable(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockPos end) {
        if (state.isAir() || level.isOutsideBuildHeight(pos)) return false;
        if (pos.equals(end)) return false;
        if (state.getBlock() instanceof RepellentLampBlock) return false;
        if (state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.SPAWNER) || state.is(Blocks.TRIAL_SPAWNER)
                || state.is(Blocks.VAULT)) return false;
        if (state.getDestroySpeed(level, pos) < 0.0F) return false;
        LevelChunk chunk = chunkAt(level, pos);
        if (chunk == null) return false;
        // A block that should carry a block entity but has none is left alone.
        if (state.hasBlockEntity() && chunk.getBlockEntity(pos) == null) return false;
        if (!waterOrEmpty(state.getFluidState())) return false;
        // Exposed fluid can enter the hole even when the wall's own cell is dry.
        for (Direction dir : Direction.values()) {
            FluidState fluid = loadedFluid(level, pos.relative(dir));
            // An unloaded neighbour is refused just like a non-water fluid.
            if (fluid == null || !waterOrEmpty(fluid)) return false;
        }
        return true;
    }

    private static boolean waterOrEmpty(FluidState fluid) {
        return fluid.isEmpty() || fluid.is(FluidTags.WATER);
    }

    /** An active repellent lamp near the mob's line to the target, or what stands in front of it. */
    @Nullable
    private static Breach lampBreach(ServerLevel level, Mob mob, Swarm swarm, BlockPos target,
            Predicate<BlockPos> skipped, long now) {
        return lampBreach(level, mob, blocks(envelopeWidth(swarm, mob)),
                blocks(envelopeHeight(swarm, mob)), target, skipped, now);
    }

    /** The lamp breach for a single mob with the given envelope, without skip memory. */
    @Nullable
    public static BlockPos lampBreachFor(Mob mob, BlockPos target, int envelopeW, int envelopeH) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        Breach breach = lampBreach(level, mob, envelopeW, envelopeH, target,
                pos -> false, level.getGameTime());
        return breach != null ? breach.pos : null;
    }

    @Nullable
    private static Breach lampBreach(ServerLevel level, Mob mob, int envelopeW, int envelopeH,
            BlockPos target, Predicate<BlockPos> skipped, long now) {
        double lampRadius = DesignData.defense().lampRadius();
        Vec3 mobPos = mob.position();
        // Lamps are searched for within their radius plus LAMP_NOTICE_MARGIN of the mob.
        double search = lampRadius + LAMP_NOTICE_MARGIN;
        List<BlockPos> active = RepellentLamps.activeWithin(level, mobPos, search);
        if (active.isEmpty()) return null;
        active.sort(Comparator.comparingDouble(pos -> mobPos.distanceToSqr(Vec3.atCenterOf(pos))));
        Vec3 siegePoint = Vec3.atCenterOf(target);
        double siegeRadiusSq = LAMP_BASE_RANGE * LAMP_BASE_RANGE;
        double corridor = lampRadius + LAMP_PATH_SLACK;
        // Lamps are tried nearest first, and the first one that passes both filters settles the
        // result. Only a lamp below with no diggable shaft lets the loop go on.
        for (BlockPos lamp : active) {
            if (skipped.test(lamp)) continue;
            Vec3 siteCenter = Vec3.atCenterOf(lamp);
            // Only lamps near the target and close to the mob's line to it count.
            if (siteCenter.distanceToSqr(siegePoint) > siegeRadiusSq) continue;
            // The lamp must lie within its radius plus LAMP_PATH_SLACK of the straight segment
            // from the mob to the target, measured in three dimensions.
            if (segmentDistanceSqr(siteCenter, mobPos, siegePoint) > corridor * corridor) continue;
            Scan scan = Scan.of(mobPos, lamp, envelopeW, envelopeH, lampRadius + LAMP_NOTICE_MARGIN + LAMP_SCAN_EXTRA);
            // The lamp is the scan's goal, so its own column is never dug. The target is passed as
            // the block that must not be broken.
            BlockPos hit = scan != null ? scan.find(level, lamp, target, skipped) : null;
            if (hit != null) return new Breach(hit, now, scan, null, lamp);
            // A lamp below the mob is reached by a shaft.
            if (Column.below(mobPos, lamp)) {
                Column column = Column.toward(level, mobPos, lamp, target);
                if (column == null) continue;
                hit = column.find(level, target, skipped);
                if (hit != null) return new Breach(hit, now, null, column, lamp);
            }
            // When nothing stands between the mob and the lamp, the lamp itself becomes the
            // breach.
            return new Breach(lamp, now, null, null, lamp);
        }
        return null;
    }

    private static double horizontalSq(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    private static double segmentDistanceSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 line = to.subtract(from);
        double lengthSq = line.lengthSqr();
        // A segment of near-zero length degenerates to the distance from its start.
        if (lengthSq < 1e-9) return point.distanceToSqr(from);
        // The projection is clamped to the segment. From (0,0,0) to (10,0,0), the point (12,3,0)
        // gives t = 1.2, clamped to 1, so the squared distance is 4 + 9 = 13.
        double t = Mth.clamp(point.subtract(from).dot(line) / lengthSq, 0.0, 1.0);
        return point.distanceToSqr(from.add(line.scale(t)));
    }

    // --- breaking progress -------------------------------------------------

    /**
     * One swarm strike. A primary strike works on the swarm's breach; otherwise
     * the mob hits the siege target itself.
     */
    static boolean strike(Mob mob, Swarm swarm, BlockPos hit, boolean primary) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()) return false;
        BlockPos target = swarm.targetBlock();
        if (!TdEvents.isSiegeLive(level, target)) return false;
        float strike = primary ? wallDamage(mob) : siegeDamage(mob, swarm);
        // The negated test also rejects NaN.
        if (!(strike > 0.0F)) return false;
        // Secondary strikes land only on the target block itself.
        if (!primary) {
            if (!hit.equals(target)) return false;
            TargetBlockEntity entity = TdTargets.get(level, target);
            if (entity == null) return false;
            // A hit on the target resets the siege stall timer.
            state(level).siegeSince.put(swarm.id(), level.getGameTime());
            entity.damage(strike, mob);
            return true;
        }
        return strikeBreach(level, mob, swarm, hit, target, strike);
    }

    /** A single mob's strike on the siege target block. */
    static boolean strikeIndividual(Mob mob, BlockPos hit) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()) return false;
        if (!TdEvents.isSiegeLive(level, hit)) return false;
        float strike = TdAssaultGoal.strikeAmount(mob);
        if (!(strike > 0.0F)) return false;

        TargetBlockEntity entity = TdTargets.get(level, hit);
        if (entity == null) return false;
        entity.damage(strike, mob);
        return true;
    }

    /**
     * Damage a swarm member deals to the siege target, by its role in the
     * swarm, else its own role; scaled by world difficulty.
     */
    static float siegeDamage(Mob mob, Swarm swarm) {
        SwarmRole role = swarm.role(mob);
        if (role == null) role = SwarmRole.of(mob);
        if (role == null) return 0.0F;
        float base = switch (role) {
            case FRONT -> mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                    ? (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    : DesignData.td().siegeDamageSupport();
            case SUPPORT -> DesignData.td().siegeDamageSupport();
            case RANGED_SCOUT -> DesignData.td().siegeDamageRangedScout();
            case AIR -> 0.0F;
        };
        return WorldDifficultyData.scaleEnemyStrike(mob, base);
    }

    /**
     * One strike on a breach: an active lamp is covered once worn down;
     * otherwise the nearest reachable cell of the breach takes the damage.
     */
    private static boolean strikeBreach(ServerLevel level, Mob mob, Swarm swarm, BlockPos hit, BlockPos target,
            float strike) {
        LevelChunk chunk = chunkAt(level, hit);
        if (chunk == null) return false;
        long now = level.getGameTime();
        LevelState state = state(level);
        BlockState hitState = chunk.getBlockState(hit);
        Breach current = state.breaches.get(swarm.id());
        // A strike on a position the swarm has no record for starts a plan-less breach. Such a
        // breach cannot chain to a next hole once its cells run out.
        if (current == null || !current.pos.equals(hit)) {
            current = new Breach(hit, now, null, null, null);
            state.breaches.put(swarm.id(), current);
        }

        if (hitState.getBlock() instanceof RepellentLampBlock lamp) {
            if (!RepellentLampBlock.isActive(hitState)) {
                finishBreach(level, state, swarm, hit);
                return false;
            }
            // A lamp is worn down but never destroyed; once done reaches required, it is covered
            // instead.
            Progress progress = state.progress.computeIfAbsent(hit.immutable(), pos -> new Progress(true));
            progress.done += strike;
            current.lastProgress = now;
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    hit.getX() + 0.5, hit.getY() + 0.6, hit.getZ() + 0.5,
                    6, 0.35, 0.35, 0.35, 0.0);
            if (now - progress.lastSoundTick >= SOUND_INTERVAL_TICKS) {
                progress.lastSoundTick = now;
                level.playSound(null, hit, SoundEvents.SPORE_BLOSSOM_HIT, SoundSource.HOSTILE, 0.8F, 0.7F);
            }
            if (progress.done >= required(level, hit, hitState)) {
                lamp.setCovered(level, hit, hitState, true);
                finishBreach(level, state, swarm, hit);
            }
            return true;
        }

        boolean directSolid = solidBreakable(level, hit, hitState, target);
        BlockPos clearance = null;
        BlockState clearanceState = null;
        double clearanceDistance = Double.MAX_VALUE;
        // The hit block is the baseline only when it is solid and reachable. Any reachable
        // remaining cell nearer the mob takes over below.
        if (directSolid && Swarm.canReachBlock(mob, hit)) {
            clearance = hit;
            clearanceState = hitState;
            clearanceDistance = mob.distanceToSqr(Vec3.atCenterOf(hit));
        }
        for (Iterator<BlockPos> it = current.cells.iterator(); it.hasNext();) {
            BlockPos cell = it.next();
            if (cell.equals(hit)) continue;
            BlockState around = loadedState(level, cell);
            if (around == null) continue; // unloaded
            // Cells that no longer block, or can no longer be broken, are dropped from the plan as
            // they are met.
            if (!solidBreakable(level, cell, around, target)) {
                it.remove(); // already gone
                continue;
            }
            if (!Swarm.canReachBlock(mob, cell)) continue;
            double distance = mob.distanceToSqr(Vec3.atCenterOf(cell));
            if (distance < clearanceDistance) {
                clearance = cell;
                clearanceState = around;
                clearanceDistance = distance;
            }
        }

        if (clearance == null) {
            // When nothing is reachable and the hit itself is gone, the breach moves on and the
            // strike counts for nothing.
            if (!directSolid) {
                current.cells.remove(hit);
                advanceBreach(level, state, swarm, current, target, hit, now);
                return false;
            }
            // A solid hit that no cell beats is struck even when it is unreachable.
            clearance = hit;
            clearanceState = hitState;
        }
        // Every landed strike counts as progress for the stall check in watchBreach, whether or
        // not anything breaks.
        current.lastProgress = now;
        if (damageWall(level, state, mob, clearance, clearanceState, strike, now)) {
            current.cells.remove(clearance);
            BlockState origin = loadedState(level, hit);
            // The breach moves on only once its own position is cleared. Breaking another cell of
            // the hole keeps the swarm on the same spot.
            if (clearance.equals(hit) || origin == null || !solidBreakable(level, hit, origin, target)) {
                advanceBreach(level, state, swarm, current, target, hit, now);
            }
        }
        return true;
    }

    /**
     * Moves the breach on to the nearest remaining cell, else to the next hole
     * along its plan, else ends it.
     */
    private static void advanceBreach(ServerLevel level, LevelState state, Swarm swarm,
            Breach current, BlockPos target, BlockPos origin, long now) {
        // Once a shaft toward the target lets the vanguard reach it, the breach ends regardless of
        // what cells are left.
        if (shaftReachesTarget(swarm, current, target)) {
            state.breaches.remove(swarm.id());
            swarm.endBreach();
            return;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Iterator<BlockPos> it = current.cells.iterator(); it.hasNext();) {
            BlockPos cell = it.next();
            BlockState around = loadedState(level, cell);
            if (around == null || !solidBreakable(level, cell, around, target)) {
                it.remove();
                continue;
            }
            // The next cell is the one nearest the last position, not the one nearest the mob.
            double distance = cell.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = cell;
            }
        }
        if (best == null) {
            UUID swarmId = swarm.id();
            Predicate<BlockPos> skipped = pos -> state.skipped(swarmId, pos, now);
            if (current.scan != null) {
                // The stored scan starts from where the breach was planned, so a rerun walks
                // through the walls already broken and finds the next one. That hole is taken only
                // within CHAIN_REACH blocks on X and Z of the last position; walls further away
                // are left for a fresh plan.
                Hole next = current.scan.findHole(level, current.goal, target, skipped);
                if (next != null && Math.abs(next.first().getX() - origin.getX()) <= CHAIN_REACH
                        && Math.abs(next.first().getZ() - origin.getZ()) <= CHAIN_REACH) {
                    best = next.first();
                    current.cells = new ArrayList<>(next.cells());
                }
            } else if (current.column != null) {
                // A shaft has no reach limit; its next layer always carries on.
                Hole next = current.column.findHole(level, target, skipped);
                if (next != null) {
                    best = next.first();
                    current.cells = new ArrayList<>(next.cells());
                }
            }
        }
        if (best != null) {
            current.pos = best;
            current.lastProgress = now;
            swarm.setBreach(best);
        } else {
            state.breaches.remove(swarm.id());
            swarm.endBreach();
        }
    }

    private static boolean shaftReachesTarget(Swarm swarm, Breach current, @Nullable BlockPos target) {
        if (current.column == null || target == null || !target.equals(current.goal)) return false;
        Mob vanguard = swarm.vanguard();
        return vanguard != null && vanguard.isAlive() && Swarm.canReachBlock(vanguard, target);
    }

    private static boolean solidBreakable(ServerLevel level, BlockPos cell, BlockState state, @Nullable BlockPos end) {
        return (state.getBlock() instanceof BarbedWireBlock || !state.getCollisionShape(level, cell).isEmpty())
                && breakable(level, cell, state, end);
    }

    /** @return whether the block broke. */
    private static boolean damageWall(ServerLevel level, LevelState state, Mob mob, BlockPos pos,
            BlockState blockState, float strike, long now) {
        Progress progress = state.progress.computeIfAbsent(pos.immutable(), p -> new Progress(false));
        progress.done += strike;
        progress.lastStrikeTick = now;
        double required = required(level, pos, blockState);
        if (progress.done < required) {
            // The overlay has ten stages, 0..9. With 15 required and 6 done, the stage is
            // floor(4.0) = 4.
            int stage = Mth.clamp((int) Math.floor(progress.done / required * 10.0), 0, 9);
            // The overlay is resent on a stage change and also every CRACK_RESEND_TICKS, so it is
            // refreshed even while the stage stands still.
            if (stage != progress.lastStage || now - progress.lastCrackTick >= CRACK_RESEND_TICKS) {
                level.destroyBlockProgress(crackId(pos), pos, stage);
                progress.lastStage = stage;
                progress.lastCrackTick = now;
            }
            if (now - progress.lastSoundTick >= SOUND_INTERVAL_TICKS) {
                progress.lastSoundTick = now;
                level.playSound(null, pos, blockState.getSoundType(level, pos, mob).getHitSound(),
                        SoundSource.HOSTILE, 0.9F, 0.6F);
            }
            return false;
        }
        // Read before the block is destroyed. Only blocks with a block entity drop when broken.
        boolean entity = blockState.hasBlockEntity();
        // Progress and overlay are cleared before the block goes, so nothing lingers at the
        // emptied position.
        state.progress.remove(pos);
        level.destroyBlockProgress(crackId(pos), pos, -1);
        level.destroyBlock(pos, entity, mob);
        return true;
    }

    // --- wires ------------------------------------------------------------

    /**
     * Damage one strike deals to a wall. Arbora use their attack damage; other
     * mobs the Arbora base attack divided by the break-time multiplier. Air mobs
     * cannot break walls.
     */
    static float wallDamage(Mob mob) {
        // Air mobs never break walls, whatever their type.
        if (SwarmRole.of(mob) == SwarmRole.AIR) return 0.0F;
        if (SwarmRole.isArbora(mob.getType())) {
            return WorldDifficultyData.scaleEnemyStrike(mob, mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                    ? (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE) : (float) arboraBaseAttack());
        }
        // Other mobs deal the Arbora base divided by the multiplier: a base of 8 with a multiplier
        // of 4 gives 2 before difficulty scaling.
        return WorldDifficultyData.scaleEnemyStrike(mob,
                (float) (arboraBaseAttack() / DesignData.td().otherBreakTimeMultiplier()));
    }

    static double arboraBaseAttack() {
        Double base = DesignData.mobs().forId("arbora").attackDamage;
        // Falls back to 8 when the design value is unset or not positive.
        return base != null && base > 0.0 ? base : 8.0;
    }

    /** Blocks of cross-section for a single mob's hole, up to {@link #MAX_HOLE_CELLS}. */
    private static int holeCells(float extent) {
        // Same rule as blocks but capped at 4, so a single mob 3.2 wide plans a hole floor(4.2) =
        // 4 cells across.
        return Mth.clamp(Mth.floor(extent + 1.0F), 1, MAX_HOLE_CELLS);
    }

    /** A hole for a single mob toward {@code target} while a siege is live. */
    @Nullable
    static Hole digHole(Mob mob, BlockPos target) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        BlockPos siege = TdEvents.activeTarget(level);
        if (siege == null || !TdEvents.isSiegeLive(level, siege)) return null;
        Scan scan = Scan.of(mob.position(), target, holeCells(mob.getBbWidth()),
                holeCells(mob.getBbHeight()), SCAN_DISTANCE);
        Hole hole = scan != null ? scan.findHole(level, target, siege, pos -> false) : null;
        if (hole == null && Column.below(mob.position(), target)) {
            Column column = Column.toward(level, mob.position(), target, siege,
                    holeCells(mob.getBbWidth()));
            hole = column != null ? column.findHole(level, siege, pos -> false) : null;
        }
        return hole;
    }

    static boolean isWall(Mob mob, BlockPos pos) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        BlockPos siege = TdEvents.activeTarget(level);
        BlockState state = loadedState(level, pos);
        return siege != null && state != null && TdEvents.isSiegeLive(level, siege)
                && solidBreakable(level, pos, state, siege);
    }

    enum WallStrike { INVALID, DAMAGED, BROKEN }

    /** A single mob's strike on a wall block during a live siege. */
    static WallStrike strikeWall(Mob mob, BlockPos pos) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()) return WallStrike.INVALID;
        BlockPos siege = TdEvents.activeTarget(level);
        if (siege == null || !TdEvents.isSiegeLive(level, siege)) return WallStrike.INVALID;
        BlockState state = loadedState(level, pos);
        float damage = wallDamage(mob);
        if (state == null || !(damage > 0.0F) || !solidBreakable(level, pos, state, siege)) {
            return WallStrike.INVALID;
        }
        return damageWall(level, state(level), mob, pos, state, damage, level.getGameTime())
                ? WallStrike.BROKEN : WallStrike.DAMAGED;
    }

    /**
     * Barbed wire touched by an Arbora of the active TD event during a live
     * siege: it strikes the wire at most once a second.
     */
    public static void onWireContact(ServerLevel level, Mob mob, BlockPos pos) {
        if (!SwarmRole.isArbora(mob.getType()) || !mob.isAlive()) return;
        String eventId = TdEvents.activeEventId(level);
        BlockPos siege = TdEvents.activeTarget(level);
        if (eventId == null || siege == null || !TdEvents.isSiegeLive(level, siege)) return;
        if (!EventMobs.has(mob, EventMobs.Kind.TD, eventId)) return;
        LevelState state = state(level);
        long now = level.getGameTime();
        Long last = state.wireCooldown.get(mob.getId());
        // Contact is allowed again once now reaches the stored expiry.
        if (last != null && now < last) return;
        // The cooldown is taken before the block is checked, so even a contact that strikes
        // nothing holds the mob off for 20 ticks, one second at the normal tick rate.
        state.wireCooldown.put(mob.getId(), now + 20L);

        BlockState wire = level.getBlockState(pos);
        float damage = wallDamage(mob);
        if (!(wire.getBlock() instanceof BarbedWireBlock) || !(damage > 0.0F)
                || !breakable(level, pos, wire, siege)) return;
        damageWall(level, state, mob, pos, wire, damage, now);
        // Show the strike on the mob as well.
        mob.swing(InteractionHand.MAIN_HAND);
        if (mob instanceof SwarmAttacker attacker) attacker.playAttackAnimation();
    }

    /** Damage needed to break a block: hardness times the break factor, more for corrupted blocks. */
    static double required(ServerLevel level, BlockPos pos, BlockState state) {
        // Hardness below 1, including instant-break blocks, counts as 1. With hardness 1.5 and a
        // factor of 10, 15 damage is needed, or 30 if the block is corrupted and the multiplier is
        // 2.
        double breakTime = Math.max(1.0, state.getDestroySpeed(level, pos)) * DesignData.td().breakHardnessFactor();
        if (corrupted(level, pos, state)) breakTime *= DesignData.td().corruptedBreakTimeMultiplier();
        // Never below 1, whatever the design factors.
        return Math.max(1.0, breakTime);
    }

    /** Whether the block is corrupted by tag or covered by the overgrown layer in a loaded chunk. */
    static boolean corrupted(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(ModTags.CORRUPTED)) return true;
        LevelChunk chunk = chunkAt(level, pos);
        return chunk != null && OvergrownLayerData.isCovered(chunk, pos, state);
    }

    // --- lifecycle --------------------------------------------------------

    private static void finishBreach(ServerLevel level, LevelState state, Swarm swarm, BlockPos pos) {
        Progress progress = state.progress.remove(pos);
        // Lamp progress has no crack overlay to clear.
        if (progress != null && !progress.lamp) level.destroyBlockProgress(crackId(pos), pos, -1);
        state.breaches.remove(swarm.id());
        swarm.endBreach();
    }

    /** A negative crack-overlay id derived from the position. */
    static int crackId(BlockPos pos) {
        // The result always lies between Integer.MIN_VALUE and Integer.MIN_VALUE + 2^30 - 1, so it
        // is negative. Positions whose hashes agree in the low 30 bits share one overlay.
        return Integer.MIN_VALUE + (pos.hashCode() & 0x3fffffff);
    }

    // --- breach state machine ---------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Bookkeeping is skipped while the tick rate is frozen or stepped, so stall timers do not
        // fire then.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        long now = level.getGameTime();
        // Runs once per CHECK_INTERVAL_TICKS, on ticks 7, 27, 47 and so on. The stall thresholds
        // below are therefore met in 20-tick steps.
        if (Math.floorMod(now, CHECK_INTERVAL_TICKS) != CHECK_PHASE) return;

        LevelState state = LEVELS.get(level.dimension());
        List<Swarm> siege = null;
        for (Swarm swarm : SwarmManager.swarms(level)) {
            if (swarm.kind() != Swarm.Kind.GROUND || swarm.targetBlock() == null) continue;
            if (swarm.mode() == Swarm.Mode.SIEGE || swarm.mode() == Swarm.Mode.BREACH) {
                if (siege == null) siege = new ArrayList<>();
                siege.add(swarm);
            }
        }
        // With no siege and no existing state there is nothing to do, and no state is created.
        if (siege == null && state == null) return;
        if (state == null) state = state(level);

        Set<UUID> activeBreaches = new HashSet<>();
        Set<UUID> activeSwarms = new HashSet<>();
        Set<BlockPos> heldBreaches = new HashSet<>();
        if (siege != null) for (Swarm swarm : siege) {
            boolean live = TdEvents.isSiegeLive(level, swarm.targetBlock());
            if (swarm.mode() == Swarm.Mode.SIEGE && live) checkLamp(level, state, swarm, now);
            // The mode is read again for each test, so a change made by checkLamp just above is
            // seen.
            if (swarm.mode() == Swarm.Mode.SIEGE && live) {
                watchSiege(level, state, swarm, now);
                activeSwarms.add(swarm.id());
            }
            if (swarm.mode() == Swarm.Mode.BREACH && swarm.breachPos() != null) {
                watchBreach(state, swarm, now);
            }
            if (swarm.mode() == Swarm.Mode.BREACH && swarm.breachPos() != null) {
                activeBreaches.add(swarm.id());
                heldBreaches.add(swarm.breachPos());
            }
        }

        // A breach record lives only while its swarm is in BREACH with a position. The siege
        // timers live only while it is in a live SIEGE.
        state.breaches.keySet().retainAll(activeBreaches);
        state.siegeSince.keySet().retainAll(activeSwarms);
        state.reachSince.keySet().retainAll(activeSwarms);
        state.wireCooldown.values().removeIf(expiry -> expiry < now);
        // Drop progress no breach holds and nobody has struck for a while.
        state.progress.entrySet().removeIf(entry -> {
            // Lamp progress never updates lastStrikeTick, so it lasts only while some breach still
            // holds the lamp's position.
            if (heldBreaches.contains(entry.getKey()) || now - entry.getValue().lastStrikeTick <= DIG_KEEP_TICKS) {
                return false;
            }
            // Lamp wear has no crack overlay to clear.
            if (!entry.getValue().lamp) level.destroyBlockProgress(crackId(entry.getKey()), entry.getKey(), -1);
            return true;
        });
        state.pruneSkips(now);
        // The two-argument remove leaves the entry alone if another state has replaced it.
        if (state.isEmpty()) LEVELS.remove(level.dimension(), state);
    }

    private static void checkLamp(ServerLevel level, LevelState state, Swarm swarm, long now) {
        Mob vanguard = swarm.vanguard();
        BlockPos target = swarm.targetBlock();
        if (vanguard == null || !vanguard.isAlive() || target == null) return;
        if (!vanguard.onGround() && !vanguard.isInWater()) return;
        UUID swarmId = swarm.id();
        Breach current = lampBreach(level, vanguard, swarm, target,
                pos -> state.skipped(swarmId, pos, now), now);
        if (current == null) return;
        state.breaches.put(swarmId, current);
        swarm.setBreach(current.pos);
    }

    /**
     * A siege that lands no hits: after a stall, try the bridges, then a
     * breach, else hold the arrival.
     */
    private static void watchSiege(ServerLevel level, LevelState state, Swarm swarm, long now) {
        Mob vanguard = swarm.vanguard();
        UUID swarmId = swarm.id();
        // Without a live vanguard holding a block engage slot, both stall timers start afresh.
        if (vanguard == null || !vanguard.isAlive() || swarm.blockEngageSlot(vanguard) == null) {
            state.siegeSince.remove(swarmId);
            state.reachSince.remove(swarmId);
            return;
        }
        // Fighting the swarm's target counts as siege progress.
        LivingEntity fighting = swarm.target();
        if (fighting != null && swarm.engageHitRecently(fighting, FIGHT_GRACE_TICKS)) {
            state.siegeSince.put(swarmId, now);
            return;
        }
        BlockPos siege = swarm.targetBlock();
        if (siege != null && !Swarm.canReachBlock(vanguard, siege)
                && (vanguard.onGround() || vanguard.isInWater())) {
            // The vanguard must stay unable to reach the target, while grounded or swimming, for
            // SIEGE_STALL_TICKS before the bridges are tried. The timer restarts after each try.
            long since = state.reachSince.computeIfAbsent(swarmId, ignored -> now);
            if (now - since >= SIEGE_STALL_TICKS) {
                state.reachSince.put(swarmId, now);
                if (TdBridges.onLegsBlocked(level, vanguard, swarm, siege, now)) return;
            }
        } else {
            state.reachSince.remove(swarmId);
        }
        // A breach is sought only after SIEGE_STALL_TICKS without hits. The timer restarts whether
        // or not one is found.
        if (now - state.siegeSince.computeIfAbsent(swarmId, ignored -> now) < SIEGE_STALL_TICKS) return;
        state.siegeSince.put(swarmId, now);

        BlockPos target = swarm.targetBlock();
        if (target == null || !vanguard.onGround() && !vanguard.isInWater()) return;
        Breach current = findBreach(level, vanguard, swarm, target,
                pos -> state.skipped(swarmId, pos, now), now);
        if (current != null) {
            state.breaches.put(swarmId, current);
            swarm.setBreach(current.pos);
            return;
        }
        // With no breach found, the siege arrival is held for one more stall period.
        swarm.holdSiegeArrival(now + SIEGE_STALL_TICKS);
    }

    /**
     * A breach that made no progress for {@link #BREACH_STALL_TICKS} while the
     * swarm was not fighting is skipped for {@link #SKIP_TICKS} and ended.
     */
    private static void watchBreach(LevelState state, Swarm swarm, long now) {
        BlockPos breachPos = swarm.breachPos();
        if (breachPos == null) return;
        Breach current = state.breaches.get(swarm.id());
        // A missing record starts a plan-less breach whose stall clock begins at this check.
        if (current == null || !current.pos.equals(breachPos)) {
            current = new Breach(breachPos, now, null, null, null);
            state.breaches.put(swarm.id(), current);
        }
        if (shaftReachesTarget(swarm, current, swarm.targetBlock())) {
            state.breaches.remove(swarm.id());
            swarm.endBreach();
            return;
        }
        LivingEntity target = swarm.target();
        // The stall is timed only while a vanguard exists and the swarm has not hit its target
        // within FIGHT_GRACE_TICKS. Otherwise the clock is reset below.
        if (swarm.vanguard() != null
                && (target == null || !swarm.engageHitRecently(target, FIGHT_GRACE_TICKS))) {
            if (now - current.lastProgress >= BREACH_STALL_TICKS) {
                // This swarm will not plan the stalled position again for SKIP_TICKS.
                state.skip(swarm.id(), breachPos, now + SKIP_TICKS);
                state.breaches.remove(swarm.id());
                swarm.endBreach();
            }
            return;
        }
        current.lastProgress = now;
    }

    /** A one-line summary of a swarm's siege state for debugging. */
    static String debugState(ServerLevel level, UUID swarmId) {
        LevelState state = LEVELS.get(level.dimension());
        if (state == null) return "攻城の状態なし";
        Breach breach = state.breaches.get(swarmId);
        Map<BlockPos, Long> skipped = state.skips.get(swarmId);
        return "breach=" + (breach == null ? "なし"
                : breach.pos + " 残り " + breach.cells.size()
                + (breach.column != null ? " 縦穴" : breach.scan != null ? " 横穴" : ""))
                + " / 選ばない印 " + (skipped == null ? 0 : skipped.size())
                + " / 着いた " + state.siegeSince.get(swarmId);
    }

    // --- state ------------------------------------------------------------

    private static LevelState state(ServerLevel level) {
        return LEVELS.computeIfAbsent(level.dimension(), key -> new LevelState());
    }

    /** The loaded chunk holding {@code pos}, or {@code null} — never a forced load. */
    @Nullable
    private static LevelChunk chunkAt(ServerLevel level, BlockPos pos) {
        // The shift floors, so X = -1 falls in chunk -1 and X = 16 in chunk 1.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * A block's state only when its chunk is loaded, {@code null} otherwise.
     * Outside the build height it reads as void air.
     */
    @Nullable
    private static BlockState loadedState(ServerLevel level, BlockPos pos) {
        // Positions outside the build height read as void air, never null, so scans treat them as
        // open. breakable still refuses them.
        if (level.isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = chunkAt(level, pos);
        return chunk != null ? chunk.getBlockState(pos) : null;
    }

    @Nullable
    private static FluidState loadedFluid(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState().getFluidState();
        LevelChunk chunk = chunkAt(level, pos);
        return chunk != null ? chunk.getFluidState(pos) : null;
    }

    private static final class Progress {
        final boolean lamp;
        double done;
        // Far in the past, so the first strike always sends a crack and a sound.
        long lastStrikeTick = Long.MIN_VALUE / 4;
        /**
         * -1 matches no stage 0..9, so the first strike always sends an overlay.
         */
        int lastStage = -1;
        /**
         * A quarter of Long.MIN_VALUE is far enough in the past, yet keeps now minus these fields
         * clear of long overflow.
         */
        long lastCrackTick = Long.MIN_VALUE / 4;
        long lastSoundTick = Long.MIN_VALUE / 4;

        Progress(boolean lamp) {
            this.lamp = lamp;
        }
    }

    private static final class Breach {
        BlockPos pos;
        long lastProgress;
        /** The plan the breach came from, used to find the next hole. */
        @Nullable
        final Scan scan;
        @Nullable
        final Column column;
        /** Where the plan leads: the target or a lamp. */
        @Nullable
        final BlockPos goal;
        /** Cells of the current hole still to break. */
        List<BlockPos> cells = new ArrayList<>();

        Breach(BlockPos pos, long lastProgress, @Nullable Scan scan, @Nullable Column column,
                @Nullable BlockPos goal) {
            this.pos = pos.immutable();
            this.lastProgress = lastProgress;
            this.scan = scan;
            this.column = column;
            this.goal = goal != null ? goal.immutable() : null;
        }
    }

    private static final class LevelState {
        /**
         * Keyed by position alone, so strikes from different swarms and single mobs add up on the
         * same block.
         */
        final Map<BlockPos, Progress> progress = new HashMap<>();
        /**
         * At most one breach per swarm.
         */
        final Map<UUID, Breach> breaches = new HashMap<>();
        /** Last time each sieging swarm hit something or was re-planned. */
        final Map<UUID, Long> siegeSince = new HashMap<>();
        /**
         * When each swarm's vanguard was first found unable to reach the target block while
         * grounded or swimming.
         */
        final Map<UUID, Long> reachSince = new HashMap<>();
        /** Wall positions a swarm has walked away from, keyed swarm → pos → until-when. */
        final Map<UUID, Map<BlockPos, Long>> skips = new HashMap<>();
        /** Per Arbora cooldown on wire chewing; keyed by entity id. */
        final Map<Integer, Long> wireCooldown = new HashMap<>();

        boolean skipped(UUID swarmId, BlockPos pos, long now) {
            Map<BlockPos, Long> mine = skips.get(swarmId);
            if (mine == null) return false;
            Long until = mine.get(pos);
            // A skip expires at its stored tick: a position skipped until 1200 is free again at
            // 1200.
            return until != null && until > now;
        }

        void skip(UUID swarmId, BlockPos pos, long until) {
            skips.computeIfAbsent(swarmId, id -> new HashMap<>()).put(pos.immutable(), until);
        }

        void pruneSkips(long now) {
            for (Map<BlockPos, Long> mine : skips.values())
                mine.values().removeIf(until -> until <= now);
            // Swarms left with no skips are dropped.
            skips.values().removeIf(Map::isEmpty);
        }

        boolean isEmpty() {
            return progress.isEmpty() && breaches.isEmpty() && siegeSince.isEmpty()
                    && reachSince.isEmpty()
                    && skips.isEmpty() && wireCooldown.isEmpty();
        }
    }

    private TdSiege() {
    }
}
