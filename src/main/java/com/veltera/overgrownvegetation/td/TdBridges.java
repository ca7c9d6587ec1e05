/*
 * Plans and runs ground bridges for swarms that are stopped by a steep rise or a deep drop during
 * an active event, with separate state for each dimension. onLegsBlocked and crossingFor sample
 * the terrain along a line toward a target with plan and planAlong. The result is a Plan of break
 * and place Steps, which is registered as a Project in that dimension's LevelBridges or merged
 * into an overlapping one. Every TICK_INTERVAL ticks, onLevelTick recounts finished steps for each
 * project, keeps waiting swarms held, recruits builders, and finishes the project when it is
 * complete, stalled or without builders. Builder goals use task, canReach and act to carry out the
 * steps. The static LEVELS map is dropped when no event is active, when the level unloads or when
 * the server stops.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.InvaderNavigation;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdBridges {

    // === 断面スカウト ===
    /** 進行方向に背後何マスまで足場を見るか。 */
    static final int SCAN_BACK = 24;
    /** 進行方向に前何マスまで見るか。 */
    static final int SCAN_AHEAD = 24;
    /** 足場の傾斜で一マスごとに登れる段差。 */
    static final int MAX_RISE = 1;
    /** 敵が降りられる落ち込み。 */
    static final int MAX_DROP = 2;
    /** 「岸壁」と判定する登りの段差。 */
    static final int BARRIER_RISE = 2;
    /** 「岸壁」と判定する落ち込みの段差。 */
    static final int BARRIER_DROP = 3;
    /** 登りを岸壁と見なすのに段差が続く必要のあるマス数。 */
    static final int CLIFF_PERSIST = 4;

    /** 橋の上に空ける高さ。 */
    static final int CLEARANCE = 4;
    /** 置くブロック数の上限。 */
    static final int MAX_DECK = 160;
    /** 壊すブロック数の上限。 */
    static final int MAX_CLEAR = 80;
    /** 進行方向と直交する向きへの走査線のずらし候補。 */
    private static final int[] SHIFTS = {0, 2, -2, 4, -4};

    // === 建設隊 ===
    /** 一本の橋で同時に働く建設役の上限。 */
    static final int MAX_BUILDERS = 6;
    /** 建設役を集める水平半径。 */
    static final double RECRUIT_RADIUS = 24.0;
    static final int BUILD_INTERVAL_TICKS = 10;
    /** タスク探索で見る未完了の手の数。 */
    static final int FRONTIER = 8;

    // === 計画の維持 ===
    static final int TICK_INTERVAL = 10;
    /**
     * Shifts the periodic work off tick zero: (gameTime + 3) % 10 == 0 holds at game times 7, 17,
     * 27 and so on.
     */
    private static final int TICK_PHASE = 3;
    /** 群の足止めを延長する長さ（ティック）。 */
    private static final int HOLD_TICKS = 40;

    /** 進展が無いまま放棄するまでのティック数。 */
    static final int STALL_TICKS = 400;
    /** 建設役が居ないまま放棄するまでのティック数。 */
    static final int NO_BUILDER_TICKS = 200;
    /** 終わった計画を残しておくティック数。 */
    static final int KEEP_TICKS = 120 * 20;
    /** 諦めた群が再挑戦するまでのティック数。 */
    static final int SKIP_TICKS = 60 * 20;
    /** 計画できなかった時に再試行を控えるティック数。 */
    static final int NO_PLAN_TICKS = 200;
    /** 既存の橋を使う対象とする、橋の始点までの距離。 */
    static final double USE_RADIUS = 40.0;
    /** 橋を使うことで目標へ近づく最低距離。 */
    private static final double USE_GAIN = 4.0;
    /** 手が届く範囲の横・下・上への広がり。 */
    static final double REACH_SIDE = 1.5;
    /**
     * REACH_DOWN and REACH_UP, together with REACH_SIDE, grow the mob's bounding box in canReach.
     * A block whose top lies within 2.5 blocks below the feet still counts as reachable.
     */
    static final double REACH_DOWN = 2.5;
    static final double REACH_UP = 2.0;

    /**
     * Holds one LevelBridges per dimension. state() creates it lazily, and it is removed on
     * unload, on server stop, or when a tick finds no event or nothing left to track.
     */
    private static final Map<ResourceKey<Level>, LevelBridges> LEVELS = new HashMap<>();

    /** テスト用の走査形状。 */
    @Nullable
    private static Shape shapeForTests;

    /** 計画の一手。place が真なら置き、偽なら壊す。 */
    public record Step(BlockPos pos, boolean place) {}

    /** 一本の橋の計画。 */
    public record Plan(Direction dir, BlockPos start, BlockPos landing,
                        List<Step> steps, int deck) {}

    /**
     * 計画の走査形状。
     *
     * @param clip 走査をこの範囲に閉じ込める。null なら制限しない。
     */
    record Shape(int back, int ahead, int persist, int clearance,
                  @Nullable BoundingBox clip) {
        /**
         * The normal scan: 24 samples back, 24 ahead, a rise must last 4 samples, 4 blocks of
         * headroom, and no clip box.
         */
        static final Shape DEFAULT =
            new Shape(SCAN_BACK, SCAN_AHEAD, CLIFF_PERSIST, CLEARANCE, null);

        /**
         * Clamps a column into the clip box, so samples outside it read the edge column instead.
         * With a clip of x 0..10, x = -3 reads column 0.
         */
        int clipX(int x) {
            return clip == null ? x : Math.max(clip.minX(), Math.min(clip.maxX(), x));
        }

        int clipZ(int z) {
            return clip == null ? z : Math.max(clip.minZ(), Math.min(clip.maxZ(), z));
        }
    }

    /**
     * Used by onLegsBlocked and crossingFor, so a shape installed for tests affects live planning.
     * The public plan overload always uses Shape.DEFAULT.
     */
    private static Shape shape() {
        return shapeForTests != null ? shapeForTests : Shape.DEFAULT;
    }

    /** テスト用。形状の差し替え。null で通常に戻す。 */
    static void setShapeForTests(@Nullable Shape shape) {
        shapeForTests = shape;
    }

    /**
     * 橋を計画する。向きとずらし候補を順に試し、最初に立った計画を返す。
     *
     * @return 橋の計画。立たなければ null。
     */
    @Nullable
    public static Plan plan(ServerLevel level, BlockPos from, BlockPos to, @Nullable BlockPos target, int bridgeWidth) {
        // Ignores shapeForTests and always scans with the default shape.
        return plan(level, from, to, target, bridgeWidth, Shape.DEFAULT);
    }

    /**
     * Tries at most two directions times five sideways shifts, so at most ten scans. Directions
     * come from directions(), and shifts run in the order 0, +2, -2, +4, -4. The first scan that
     * yields a plan wins.
     */
    @Nullable
    static Plan plan(ServerLevel level, BlockPos from, BlockPos to, @Nullable BlockPos target, int bridgeWidth,
                     Shape shape) {
        for (Direction dir : directions(from, to)) {
            for (int shift : SHIFTS) {
                Plan plan = planAlong(level, from, dir, shift, bridgeWidth, target, shape);
                if (plan != null) {
                    return plan;
                }
            }
        }
        return null;
    }

    /** 目標へ向かう水平方向。差の大きい軸を先に。 */
    private static List<Direction> directions(BlockPos from, BlockPos to) {
        // Example: from (0, 0) to (10, -3) gives dx = 10 and dz = -3, so EAST is tried first, then
        // NORTH. When dz is 0 only one direction is returned. When both differences are 0, only
        // EAST is returned, because the ties go to the x axis and the positive side.
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        Direction ew = dx >= 0 ? Direction.EAST : Direction.WEST;
        Direction ns = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        List<Direction> dirs = new ArrayList<>(2);
        if (Math.abs(dx) >= Math.abs(dz)) {
            dirs.add(ew);
            if (dz != 0) {
                dirs.add(ns);
            }
        } else {
            dirs.add(ns);
            if (dx != 0) {
                dirs.add(ew);
            }
        }
        return dirs;
    }

    /** 一方向・一つのずらしで計画する。 */
    @Nullable
    private static Plan planAlong(ServerLevel level, BlockPos from, Direction dir,
                                   int shift, int bridgeWidth, @Nullable BlockPos target, Shape shape) {
        // Offset of the first lane across the band. Width 3 gives -1, so the offsets are -1..1.
        // Width 4 gives -1 under integer division, so the offsets are -1..2 and the extra lane
        // sits on the positive side.
        int half = -(bridgeWidth - 1) / 2;
        int span = bridgeWidth;
        int back = shape.back();
        int ahead = shape.ahead();
        // Sample index i stands for the block at distance i - back along dir, so index back is the
        // starting column itself. The default shape gives 49 samples.
        int samples = back + ahead + 1;

        // The scan line is moved sideways by shift along the clockwise neighbour of dir. For
        // example, dir NORTH moves along EAST.
        Direction across = dir.getClockWise();
        int acrossX = across.getStepX();
        int acrossZ = across.getStepZ();
        int x0 = from.getX() + acrossX * shift;
        int z0 = from.getZ() + acrossZ * shift;

        // 各サンプルの幅全体で最も高い立ち位置
        int[][] ys = new int[samples][span];
        // ys keeps the standing height of every lane, and max keeps the highest lane at each
        // sample. A single unloaded or groundless column rejects the whole scan.
        int[] max = new int[samples];
        for (int i = 0; i < samples; i++) {
            int pos = i - back;
            int x = x0 + dir.getStepX() * pos;
            int z = z0 + dir.getStepZ() * pos;
            int bandMax = Integer.MIN_VALUE;
            for (int k = 0; k < span; k++) {
                int offset = half + k;
                Integer y = standY(level, shape.clipX(x + acrossX * offset), shape.clipZ(z + acrossZ * offset), shape.clip());
                if (y == null) {
                    return null;
                }
                ys[i][k] = y;
                bandMax = Math.max(bandMax, y);
            }
            max[i] = bandMax;
        }

        // 前方で最初の岸壁（大きい登りか落ち込み）
        int edge = -1;
        boolean rise = false;
        // Only samples ahead of the start are checked. The first step up of at least 2 (64 then
        // 66) or down of at least 3 (64 then 61) marks the edge.
        for (int i = back + 1; i < samples; i++) {
            int delta = max[i] - max[i - 1];
            if (delta >= BARRIER_RISE) {
                edge = i;
                rise = true;
                break;
            }
            if (-delta >= BARRIER_DROP) {
                edge = i;
                break;
            }
        }
        if (edge < 0) {
            return null;
        }
        if (rise) {
            // 登りは段差が続く時だけ岸壁と見なす
            int base = max[edge - 1];
            if (edge + shape.persist() > samples) {
                return null;
            }
            for (int i = edge; i < edge + shape.persist(); i++) {
                if (max[i] < base + BARRIER_RISE) {
                    return null;
                }
            }
        }

        // 登れる・降りられる傾斜に均した足場の高さ
        int[] smoothed = max.clone();
        for (int i = samples - 1; i > 0; i--) {
            smoothed[i - 1] = Math.max(smoothed[i - 1], smoothed[i] - MAX_RISE);
        }
        for (int i = 1; i < samples; i++) {
            smoothed[i] = Math.max(smoothed[i], smoothed[i - 1] - MAX_DROP);
        }
        // For a rise, the anchor is the low sample just before the edge. For a drop, it is the
        // first low sample. If smoothing did not lift the anchor above the ground, nothing needs
        // building.
        int anchor = rise ? edge - 1 : edge;
        if (smoothed[anchor] <= max[anchor]) {
            return null;
        }

        // 均した面が地面より上になる区間
        int first = anchor;
        while (first - 1 >= 0 && smoothed[first - 1] > max[first - 1]) {
            first--;
        }
        int last = anchor;
        while (last + 1 < samples && smoothed[last + 1] > max[last + 1]) {
            last++;
        }
        // 区間が走査の端に届いたら岸が見えていない
        if (first == 0 || last == samples - 1) {
            return null;
        }

        // 区間の両端の地面を直線で結ぶ
        int topY = max[first - 1];
        int endY = max[last + 1];
        for (int i = first; i <= last; i++) {
            smoothed[i] = Math.max(smoothed[i],
                (int) Math.round(topY + (endY - topY) * ((double) (i - (first - 1)) / (last - first + 2))));
        }

        // Lanes are visited centre-first, so the steps for the middle of the band come before the
        // steps for its sides.
        int[] sweep = laneOrder(half, span);

        List<Step> steps = new ArrayList<>();
        int deckSteps = 0;
        int miningSteps = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The steps cover the two bank samples as well, so headroom is cleared where the mob steps
        // on and off. Within each sample, breaking comes before placing, and the samples run from
        // the start bank to the landing bank. task() and update() depend on this order.
        for (int i = first - 1; i <= last + 1; i++) {
            int pos = i - back;
            int x = x0 + dir.getStepX() * pos;
            int z = z0 + dir.getStepZ() * pos;
            int floor = smoothed[i];
            // 足場の上の空間を上から空ける
            for (int k : sweep) {
                int offset = half + k;
                // Clears floor through floor + clearance - 1, top block first, in each lane.
                // Blocks without a collision shape are left alone. An unloaded block, or a block
                // TdSiege.breakable refuses, rejects the plan.
                for (int y = floor + shape.clearance() - 1; y >= floor; y--) {
                    cursor.set(x + acrossX * offset, y, z + acrossZ * offset);
                    BlockState state = loadedState(level, cursor);
                    if (state == null) {
                        return null;
                    }
                    if (state.getCollisionShape(level, cursor).isEmpty()) {
                        continue;
                    }
                    if (!TdSiege.breakable(level, cursor, state, target)) {
                        return null;
                    }
                    steps.add(new Step(cursor.immutable(), false));
                    miningSteps++;
                }
            }
            // 地面が足場より低いレーンに足場を置く
            for (int k : sweep) {
                // A lane gets a deck block only where its own ground is below the smoothed floor.
                // That block is a single one at floor - 1, with nothing placed beneath it, and it
                // is added only if that space has no collision yet.
                if (ys[i][k] >= floor) {
                    continue;
                }
                int offset = half + k;
                cursor.set(x + acrossX * offset, floor - 1, z + acrossZ * offset);
                BlockState state = loadedState(level, cursor);
                if (state == null) {
                    return null;
                }
                if (state.getCollisionShape(level, cursor).isEmpty()) {
                    if (!placeable(level, cursor, state, target)) {
                        return null;
                    }
                    steps.add(new Step(cursor.immutable(), true));
                    deckSteps++;
                }
            }
        }
        // Rejects plans with no deck to place, more than 160 deck blocks, or more than 80 blocks
        // to break.
        if (deckSteps == 0 || deckSteps > MAX_DECK || miningSteps > MAX_CLEAR) {
            return null;
        }

        // Start and landing lie on the shifted centre line at the two bank samples, at the
        // standing height. Lane offset 0 is off-centre for even widths.
        BlockPos start = new BlockPos(
            x0 + dir.getStepX() * (first - 1 - back), smoothed[first - 1], z0 + dir.getStepZ() * (first - 1 - back));
        BlockPos landing = new BlockPos(
            x0 + dir.getStepX() * (last + 1 - back), smoothed[last + 1], z0 + dir.getStepZ() * (last + 1 - back));
        return new Plan(dir, start, landing, List.copyOf(steps), deckSteps);
    }

    /** 幅の中央から外へ向かうレーン順。同じ距離なら負でない側を先に。 */
    private static int[] laneOrder(int half, int span) {
        // Sorts lanes by distance of their offset from 0 and puts non-negative offsets first.
        // Width 3 with half -1 gives lanes [1, 2, 0], that is offsets 0, +1, -1.
        Integer[] order = new Integer[span];
        for (int i = 0; i < span; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator
            .comparingInt((Integer k) -> Math.abs(half + k))
            .thenComparingInt(k -> half + k < 0 ? 1 : 0));
        int[] result = new int[span];
        for (int i = 0; i < span; i++) {
            result[i] = order[i];
        }
        return result;
    }

    /** 足場を置けるか。水以外の液体には置かない。 */
    private static boolean placeable(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockPos target) {
        FluidState fluid = state.getFluidState();
        // Water may be built into, while any other fluid blocks the spot. After that, air and
        // replaceable blocks pass, and anything else must be breakable for the current target.
        if (!fluid.isEmpty() && !fluid.is(FluidTags.WATER)) {
            return false;
        }
        return state.isAir() || state.canBeReplaced() || TdSiege.breakable(level, pos, state, target);
    }

    /** 立てる高さ。液体の中なら水面まで上げる。未読み込みなら null。 */
    @Nullable
    private static Integer standY(ServerLevel level, int x, int z, @Nullable BoundingBox clip) {
        // getChunkNow does not load chunks, so an unloaded column yields null. Without a clip the
        // spawn-surface finder is used; with one, groundBelow searches only inside the box.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        BlockPos surface = clip == null
            ? TreeCanopyGroundFinder.findSpawnSurface(level, x, z)
            : groundBelow(chunk, x, z, clip);
        if (surface == null) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = surface.mutable();
        // Climbs through fluid for at most 64 blocks, so the surface of a lake or river counts as
        // the standing height.
        for (int i = 0; i < 64 && !chunk.getFluidState(cursor).isEmpty(); i++) {
            cursor.move(Direction.UP);
        }
        return cursor.getY();
    }

    /** clip 内で上から見た最初の地面の上の位置。木の部分は地面に数えない。 */
    @Nullable
    private static BlockPos groundBelow(LevelChunk chunk, int x, int z, BoundingBox clip) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, clip.maxY(), z);
        // Checks the block at y - 1 and returns y, the air cell above solid non-tree ground. The
        // lowest block checked is clip.minY().
        for (int y = clip.maxY(); y > clip.minY(); y--) {
            cursor.setY(y - 1);
            BlockState state = chunk.getBlockState(cursor);
            if (state.blocksMotion() && !TreeCanopyGroundFinder.isTreePart(state)) {
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    /** 読み込み済みチャンクのブロック状態。未読み込みなら null。 */
    @Nullable
    private static BlockState loadedState(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, and this also holds
        // for negative values.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null ? chunk.getBlockState(pos) : null;
    }

    // ==== 出撃判定 ====

    /** 群の足が止まった時に橋を計画する。橋を待つなら true。 */
    static boolean onLegsBlocked(ServerLevel level, Mob leader, Swarm swarm, BlockPos target, long gameTime) {
        // state() creates the dimension entry even when this returns false, and the next
        // qualifying tick drops it again if it stays empty.
        LevelBridges levelBridges = state(level);
        Project existing = levelBridges.bySwarm.get(swarm.id());
        // A swarm already bound to an active project keeps waiting without planning again.
        if (existing != null && !existing.finished()) {
            return true;
        }
        if (swarm.climber() || swarm.kind() != Swarm.Kind.GROUND) {
            return false;
        }
        InvaderNavigation.Envelope envelope = swarm.envelope();
        if (envelope != null && envelope.canClimb()) {
            return false;
        }
        Long skipUntil = levelBridges.swarmSkip.get(swarm.id());
        if (skipUntil != null && skipUntil > gameTime) {
            return false;
        }
        String eventId = TdEvents.activeEventId(level);
        // When there is no event or no possible builder, the swarm is blocked from planning for
        // NO_PLAN_TICKS, the same as after a failed plan.
        if (eventId == null || !hasBuilder(level, swarm, leader.position(), eventId)) {
            levelBridges.swarmSkip.put(swarm.id(), gameTime + NO_PLAN_TICKS);
            return false;
        }
        // The swarm's target is passed twice: once as the goal that sets the direction, and once
        // for the breakability checks.
        Plan plan = plan(level, leader.blockPosition(), target, target, DesignData.td().bridgeWidth(), shape());
        if (plan == null) {
            levelBridges.swarmSkip.put(swarm.id(), gameTime + NO_PLAN_TICKS);
            return false;
        }
        // A nearby plan in the same direction joins the existing project, so several swarms can
        // wait on one bridge.
        Project project = levelBridges.overlapping(plan);
        if (project == null) {
            project = new Project(plan, gameTime);
            levelBridges.projects.add(project);
            OvergrownVegetation.LOGGER.debug("TD: 橋を計画した({} → {}、足場 {} 個・段 {})",
                plan.start(), plan.landing(), plan.deck(), plan.steps().size());
        }
        project.swarms.add(swarm.id());
        levelBridges.bySwarm.put(swarm.id(), project);
        // The holds last 40 ticks. update() renews them every 10 ticks while the project is
        // active, and finish() releases them.
        swarm.holdLegs(gameTime + HOLD_TICKS);
        swarm.holdSiegeArrival(gameTime + HOLD_TICKS);
        return true;
    }

    /** 群の中か近くに建設役になれる個体が居るか。 */
    private static boolean hasBuilder(ServerLevel level, Swarm swarm, Vec3 origin, String eventId) {
        // Counts live members of the swarm's own type right away. Outsiders count only if they are
        // event candidates that belong to no swarm, searched within a 24-block cube.
        for (Mob member : swarm.activeMembers()) {
            if (member.isAlive() && SwarmRole.isArbora(member.getType())) {
                return true;
            }
        }
        return !level.getEntitiesOfClass(Mob.class, new AABB(origin, origin).inflate(RECRUIT_RADIUS),
            builder -> candidate(builder, eventId) && SwarmManager.get(builder) == null).isEmpty();
    }

    // ==== 渡河 ====

    /** 渡河の始点と着陸地、橋が完成済みか。 */
    public record Crossing(BlockPos start, BlockPos landing, boolean ready) {}

    /** 個体が {@code pos} へ向かうのに使える橋。無ければ計画を試みる。 */
    @Nullable
    static Crossing crossingFor(ServerLevel level, Mob mob, BlockPos pos, long gameTime) {
        // Chooses the active or completed project whose start is closest horizontally, within 40
        // blocks (1600 is USE_RADIUS squared). Abandoned projects are skipped.
        LevelBridges levelBridges = state(level);
        Vec3 position = mob.position();
        double targetSq = horizontalSq(position, Vec3.atCenterOf(pos));
        Project project = null;
        double bestSq = 1600.0;
        for (Project candidate : levelBridges.projects) {
            if (candidate.finished() && !candidate.completed) {
                continue;
            }
            double startSq = horizontalSq(position, Vec3.atBottomCenterOf(candidate.plan.start()));
            // 渡ることで目標へ近づく距離
            double line = Math.sqrt(targetSq)
                - Math.sqrt(horizontalSq(Vec3.atBottomCenterOf(candidate.plan.landing()), Vec3.atCenterOf(pos)));
            if (startSq > bestSq || line < USE_GAIN) {
                continue;
            }
            bestSq = startSq;
            project = candidate;
        }
        if (project == null) {
            Long skipUntil = levelBridges.mobSkip.get(mob.getId());
            if (skipUntil != null && skipUntil > gameTime) {
                return null;
            }
            // The per-mob block is recorded before planning, so a failed attempt is not repeated
            // for 200 ticks. A successful one is found later through the project list.
            levelBridges.mobSkip.put(mob.getId(), gameTime + NO_PLAN_TICKS);
            String eventId = TdEvents.activeEventId(level);
            if (eventId == null || level.getEntitiesOfClass(Mob.class, new AABB(position, position).inflate(RECRUIT_RADIUS),
                    candidate -> candidate(candidate, eventId) && SwarmManager.get(candidate) == null).isEmpty()) {
                return null;
            }
            // Projects started here have no swarm attached, so no swarm is held. They are still
            // recruited for and finished by update().
            Plan plan = plan(level, mob.blockPosition(), pos, pos, DesignData.td().bridgeWidth(), shape());
            if (plan == null) {
                return null;
            }
            Project overlapping = levelBridges.overlapping(plan);
            if (overlapping == null) {
                overlapping = new Project(plan, gameTime);
                levelBridges.projects.add(overlapping);
            }
            project = overlapping;
        }
        // ready is true only for a project that finished with every step satisfied.
        return new Crossing(project.plan.start(), project.plan.landing(), project.completed);
    }

    // ==== 建設タスク ====

    /** 建設役の一手。 */
    public record Task(Project project, Step step) {
        public BlockPos pos() {
            return step.pos();
        }
    }

    /** 進行中の計画の建設役か。 */
    static boolean isBuilder(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        // Reads LEVELS directly rather than through state(), so merely asking does not create an
        // entry.
        LevelBridges levelBridges = LEVELS.get(level.dimension());
        if (levelBridges == null) {
            return false;
        }
        Project project = levelBridges.builderOf.get(mob.getUUID());
        return project != null && !project.finished();
    }

    /** 建設役の次の一手。届く手を優先し、無ければ最初の未完了の手。 */
    @Nullable
    static Task task(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        LevelBridges levelBridges = LEVELS.get(level.dimension());
        Project project = levelBridges != null ? levelBridges.builderOf.get(mob.getUUID()) : null;
        if (project != null && !project.finished()) {
            List<Step> steps = project.plan.steps();
            Step first = null;
            int openSeen = 0;
            // Scans from the last counted prefix and skips steps that are already done. It
            // inspects at most FRONTIER open steps and returns the first one the mob can reach;
            // otherwise it returns the first open step, so the goal walks toward it. It returns
            // null when every step is done.
            for (int i = project.next; i < steps.size() && openSeen < FRONTIER; i++) {
                Step step = steps.get(i);
                if (satisfied(level, step)) {
                    continue;
                }
                openSeen++;
                if (first == null) {
                    first = step;
                }
                if (canReach(mob, step.pos())) {
                    return new Task(project, step);
                }
            }
            return first != null ? new Task(project, first) : null;
        }
        return null;
    }

    /** 手が届く範囲にあるか。 */
    static boolean canReach(Mob mob, BlockPos pos) {
        AABB body = mob.getBoundingBox();
        // Example: with feet at y = 64 the grown box starts at 61.5, so a block at y = 61,
        // spanning 61 to 62, still intersects.
        AABB grid = new AABB(body.minX - REACH_SIDE, body.minY - REACH_DOWN, body.minZ - REACH_SIDE,
            body.maxX + REACH_SIDE, body.maxY + REACH_UP, body.maxZ + REACH_SIDE);
        return grid.intersects(new AABB(pos));
    }

    /**
     * 一手を実行する。
     *
     * @return 実行できたら true。
     */
    static boolean act(ServerLevel level, Mob mob, Task task) {
        Step step = task.step();
        BlockPos pos = step.pos();
        BlockState state = loadedState(level, pos);
        if (state == null) {
            return false;
        }
        long gameTime = level.getGameTime();
        if (!step.place()) {
            // Breaking is handled by TdSiege.strikeWall and may take several strikes. Any result
            // other than INVALID counts as progress.
            if (TdSiege.strikeWall(mob, pos) == TdSiege.WallStrike.INVALID) {
                return false;
            }
            task.project().lastProgress = gameTime;
            return true;
        }
        // An occupied spot fails. That covers a step that is already done and one blocked by a new
        // solid block.
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            return false;
        }
        // Placement is checked again against the event's current target, since the world may have
        // changed since planning.
        if (!placeable(level, pos, state, TdEvents.activeTarget(level))) {
            return false;
        }
        if (!state.isAir() && !state.canBeReplaced()) {
            // Clears a breakable obstacle first. Drops are produced only when the block has a
            // block entity.
            level.destroyBlock(pos, state.hasBlockEntity(), mob);
        }
        BlockState placed = ModBlocks.OVERGROWN_BLOCK.get().defaultBlockState();
        // Lifts any entity standing in the cell so it does not end up inside the new block.
        placed = Block.pushEntitiesUp(level.getBlockState(pos), placed, level, pos);
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        level.playSound(null, pos, placed.getSoundType(level, pos, mob).getPlaceSound(),
            SoundSource.HOSTILE, 1.0F, 0.8F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, placed),
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.05);
        // Progress is recorded at once, so the stall timer resets before the next recount.
        task.project().lastProgress = gameTime;
        return true;
    }

    /** 手が済んでいるか。未読み込みなら済んでいない。 */
    private static boolean satisfied(ServerLevel level, Step step) {
        // A place step is done once the spot has collision, and a break step once it has none.
        // Unloaded spots always count as open.
        BlockState state = loadedState(level, step.pos());
        if (state == null) {
            return false;
        }
        boolean solid = !state.getCollisionShape(level, step.pos()).isEmpty();
        return step.place() == solid;
    }

    // ==== 定期処理 ====

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LevelBridges levelBridges = LEVELS.get(level.dimension());
        if (levelBridges == null) {
            return;
        }
        long gameTime = level.getGameTime();
        // Runs once every 10 ticks, offset by TICK_PHASE.
        if ((gameTime + TICK_PHASE) % TICK_INTERVAL != 0) {
            return;
        }
        String eventId = TdEvents.activeEventId(level);
        // Without an active event the whole dimension's state is dropped without calling finish.
        if (eventId == null) {
            LEVELS.remove(level.dimension());
            return;
        }
        for (var it = levelBridges.projects.iterator(); it.hasNext(); ) {
            Project project = it.next();
            if (project.finished()) {
                // Finished projects are kept for 2400 ticks so that crossingFor can still route
                // mobs over completed bridges.
                if (gameTime - project.finishedAt > KEEP_TICKS) {
                    it.remove();
                }
                continue;
            }
            update(level, levelBridges, project, eventId, gameTime);
        }
        // 期限切れの再試行抑止を捨てる
        levelBridges.swarmSkip.values().removeIf(until -> until <= gameTime);
        levelBridges.mobSkip.values().removeIf(until -> until <= gameTime);
        // Nothing is left to track, so the dimension entry is removed.
        if (levelBridges.projects.isEmpty() && levelBridges.swarmSkip.isEmpty() && levelBridges.mobSkip.isEmpty()) {
            LEVELS.remove(level.dimension());
        }
    }

    private static void update(ServerLevel level, LevelBridges levelBridges, Project project, String eventId, long gameTime) {
        // next は先頭から連続して済んだ手まで、done は済んだ手の総数
        List<Step> steps = project.plan.steps();
        // Example: with steps done, done, open, done, next is 2 and done is 3.
        int next = 0;
        while (next < steps.size() && satisfied(level, steps.get(next))) {
            next++;
        }
        int done = next;
        for (int i = next; i < steps.size(); i++) {
            if (satisfied(level, steps.get(i))) {
                done++;
            }
        }
        // Any rise in the count counts as progress, including blocks changed by something other
        // than the builders.
        if (done > project.done) {
            project.lastProgress = gameTime;
        }
        project.done = done;
        project.next = next;

        if (next >= steps.size()) {
            finish(level, levelBridges, project, gameTime, true);
            return;
        }
        // This check runs before recruiting, so a stalled project is abandoned even while it has
        // builders.
        if (gameTime - project.lastProgress > STALL_TICKS) {
            finish(level, levelBridges, project, gameTime, false);
            return;
        }

        // 橋を待つ群の足止めを延長する
        for (UUID id : project.swarms) {
            Swarm swarm = SwarmManager.get(level, id);
            if (swarm != null) {
                swarm.holdLegs(gameTime + HOLD_TICKS);
                swarm.holdSiegeArrival(gameTime + HOLD_TICKS);
            }
        }

        recruit(level, levelBridges, project, eventId);
        if (project.builders.isEmpty()) {
            // Starts the no-builder timer on the first empty check and abandons the project after
            // more than 200 ticks without builders.
            if (project.noBuilderSince < 0) {
                project.noBuilderSince = gameTime;
            } else if (gameTime - project.noBuilderSince > NO_BUILDER_TICKS) {
                finish(level, levelBridges, project, gameTime, false);
            }
        } else {
            project.noBuilderSince = -1;
        }

    }

    private static void recruit(ServerLevel level, LevelBridges levelBridges, Project project, String eventId) {
        // Builders are gathered around the bridge start, not around the waiting swarm.
        Vec3 center = Vec3.atBottomCenterOf(project.plan.start());
        // 既に居る建設役は招集半径の倍まで残す
        double radiusSq = (2 * RECRUIT_RADIUS) * (2 * RECRUIT_RADIUS);
        for (var it = project.builders.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            if (!(level.getEntity(id) instanceof Mob builder) || !candidate(builder, eventId)
                    || builder.distanceToSqr(center) > radiusSq) {
                it.remove();
                levelBridges.builderOf.remove(id);
            }
        }
        if (project.builders.size() >= MAX_BUILDERS) {
            return;
        }
        // The inflated box is a 24-block cube, so it reaches up and down as well as sideways. Mobs
        // already building any project are excluded.
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(RECRUIT_RADIUS),
            candidate -> candidate(candidate, eventId) && !levelBridges.builderOf.containsKey(candidate.getUUID()));
        // 他の群の個体は除き、自分の群の先頭役は控えに回す
        List<Mob> spares = new ArrayList<>(2);
        // Mobs without a swarm stay. Members of swarms not attached to this project are dropped,
        // and vanguards of attached swarms are set aside as spares.
        candidates.removeIf(mob -> {
            Swarm swarm = SwarmManager.get(mob);
            if (swarm == null) {
                return false;
            }
            if (!project.swarms.contains(swarm.id())) {
                return true;
            }
            if (swarm.isVanguard(mob)) {
                spares.add(mob);
                return true;
            }
            return false;
        });
        // Nearest first, filling up to six builders.
        candidates.sort(Comparator.comparingDouble(builder -> builder.distanceToSqr(center)));
        for (Mob builder : candidates) {
            if (project.builders.size() >= MAX_BUILDERS) {
                break;
            }
            assign(levelBridges, project, builder);
        }
        if (project.builders.isEmpty() && !spares.isEmpty()) {
            // 他に居なければ先頭役を一匹だけ使う
            assign(levelBridges, project, spares.get(0));
        }

    }

    private static void assign(LevelBridges levelBridges, Project project, Mob builder) {
        // The builder is recorded in both the project and builderOf, so it serves one project at a
        // time. Only PathfinderMob builders get the building goal installed here.
        project.builders.add(builder.getUUID());
        levelBridges.builderOf.put(builder.getUUID(), project);
        if (builder instanceof PathfinderMob pathfinder) {
            TdBridgeGoal.install(pathfinder);
        }
    }

    /** このイベントの建設役になれる個体か。 */
    private static boolean candidate(Mob mob, String eventId) {
        // Builders must be alive, use AI, be of the right type and be tagged for this TD event.
        return mob.isAlive() && !mob.isNoAi()
            && SwarmRole.isArbora(mob.getType())
            && EventMobs.has(mob, EventMobs.Kind.TD, eventId);
    }

    private static void finish(ServerLevel level, LevelBridges levelBridges, Project project, long gameTime, boolean completed) {
        // Setting finishedAt makes finished() true. The project stays in the list until the
        // KEEP_TICKS cleanup.
        project.finishedAt = gameTime;
        project.completed = completed;
        for (UUID id : project.builders) {
            levelBridges.builderOf.remove(id);
        }
        project.builders.clear();
        // Waiting swarms are unbound and resume moving. On abandonment, they are also blocked from
        // planning for 1200 ticks.
        for (UUID id : project.swarms) {
            levelBridges.bySwarm.remove(id);
            Swarm swarm = SwarmManager.get(level, id);
            if (swarm != null) {
                swarm.resumeLegs();
            }
            if (!completed) {
                levelBridges.swarmSkip.put(id, gameTime + SKIP_TICKS);
            }
        }
        OvergrownVegetation.LOGGER.debug("TD: 橋を{}({} → {})",
            completed ? "架け終えた" : "諦めた", project.plan.start(), project.plan.landing());
    }

    private static double horizontalSq(Vec3 a, Vec3 b) {
        // Y is ignored, so only horizontal distance counts.
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    // ==== 状態 ====

    /** 一本の橋の建設状態。 */
    public static final class Project {
        final Plan plan;
        /**
         * swarms holds the swarms waiting on this bridge. builders keeps its assignment order.
         */
        final Set<UUID> swarms = new HashSet<>();
        final Set<UUID> builders = new LinkedHashSet<>();
        /** 先頭から連続して済んだ手の数。 */
        int next;
        /** 済んだ手の数。 */
        int done;
        /**
         * lastProgress is updated by act() and by recounts, and the stall check reads it.
         */
        long lastProgress;
        /**
         * A value of -1 means builders were present at the last check.
         */
        long noBuilderSince = -1;
        /**
         * A value of -1 means the project is still active.
         */
        long finishedAt = -1;
        boolean completed;

        Project(Plan plan, long gameTime) {
            this.plan = plan;
            this.lastProgress = gameTime;
        }

        boolean finished() {
            return finishedAt >= 0;
        }

        public Plan plan() {
            return plan;
        }

        public boolean completed() {
            return completed;
        }

        public int builderCount() {
            return builders.size();
        }
    }

    private static final class LevelBridges {
        /**
         * bySwarm and builderOf point only at active projects, because finish() clears both.
         * swarmSkip holds the game time until which a swarm may not plan.
         */
        final List<Project> projects = new ArrayList<>();
        final Map<UUID, Project> bySwarm = new HashMap<>();
        final Map<UUID, Project> builderOf = new HashMap<>();
        final Map<UUID, Long> swarmSkip = new HashMap<>();
        /** 個体ごとの計画再試行の抑止期限。 */
        final Map<Integer, Long> mobSkip = new HashMap<>();

        /** 同じ向きで始点が近い進行中の計画。 */
        @Nullable
        Project overlapping(Plan plan) {
            // Matches only active projects with the same direction whose starts lie within 8
            // blocks in three dimensions (64 squared). A plan next to a finished project therefore
            // starts a new project.
            for (Project project : projects) {
                if (!project.finished() && project.plan.dir() == plan.dir()
                    && project.plan.start().distSqr(plan.start()) <= 64.0) {
                    return project;
                }
            }
            return null;
        }
    }

    private static LevelBridges state(ServerLevel level) {
        return LEVELS.computeIfAbsent(level.dimension(), key -> new LevelBridges());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LEVELS.remove(level.dimension());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LEVELS.clear();
        // Also clears the test shape, so a later server starts with the default scan.
        shapeForTests = null;
    }

    // ==== テスト用 ====

    @Nullable
    static Plan planForTests(ServerLevel level, BlockPos from, BlockPos to, @Nullable BlockPos target,
                        int bridgeWidth, int back, int ahead, int persist, int clearance,
                        @Nullable BoundingBox clip) {
        return plan(level, from, to, target, bridgeWidth, new Shape(back, ahead, persist, clearance, clip));
    }

    /** テスト用。計画して登録する。 */
    @Nullable
    static Project startForTests(ServerLevel level, BlockPos from, BlockPos to, int bridgeWidth,
                                  int back, int ahead, int persist, int clearance,
                                  @Nullable BoundingBox clip) {
        // The project has no swarms. It gets builders only through ticks while an event is active.
        Plan plan = planForTests(level, from, to, TdEvents.activeTarget(level),
            bridgeWidth, back, ahead, persist, clearance, clip);
        if (plan == null) {
            return null;
        }
        Project project = new Project(plan, level.getGameTime());
        state(level).projects.add(project);
        return project;
    }

    @Nullable
    static Project projectOf(ServerLevel level, UUID swarmId) {
        // Returns null when the dimension has no state or the swarm has no project.
        LevelBridges levelBridges = LEVELS.get(level.dimension());
        return levelBridges != null ? levelBridges.bySwarm.get(swarmId) : null;
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private TdBridges() {}
}
