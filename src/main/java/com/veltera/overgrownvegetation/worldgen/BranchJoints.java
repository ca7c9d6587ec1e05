package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.block.BranchJointBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Plans and places the logs and joint blocks of a branch path.
 *
 * <p>A capped path ends in a thin joint at its last position and, when the path is long enough,
 * a thick joint just below it. For filled paths, every diagonal step between consecutive
 * positions is bridged with thick joints through one of its corner cells.
 */
public final class BranchJoints {
  /** A joint position, thin or thick. */
  public record Joint(BlockPos pos, boolean thick) {}

  /** The branch geometry: plain log positions, plus the joints those logs leave behind. */
  public record Plan(List<BlockPos> logs, List<Joint> joints) {}

  private BranchJoints() {}

  /**
   * Plans a branch along {@code path}, whose first entry is the trunk position and is not placed.
   * <ul>
   *   <li>Every later position becomes a log, except, when {@code capped} and the path has at
   *       least three entries, the last one, which becomes a thin joint, and, with at least four
   *       entries, the one before it, which becomes a thick joint.</li>
   *   <li>When {@code fill} is set, each diagonal step between consecutive positions is bridged
   *       with thick joints chosen by {@link #bestRoute}.</li>
   * </ul>
   *
   * <p>{@code placeable} says where a bridging joint may be built; {@code skippable} says which
   * cells already count as filled.
   */
  public static Plan plan(List<BlockPos> path, boolean capped, boolean fill,
      Predicate<BlockPos> placeable, Predicate<BlockPos> skippable) {
    int anchor = path.size() - 1;
    List<BlockPos> logs = new ArrayList<>();
    List<Joint> joints = new ArrayList<>();
    // An empty or trunk-only path yields an empty plan.
    if (anchor <= 0) {
      return new Plan(logs, joints);
    }
    int thinSlot = -1;
    int thickSlot = -1;
    // Path size 3 gives a log, then a thin joint. Size 4 gives a log, a thick joint, then a thin
    // joint. A capped path of three or more entries always keeps at least one log.
    if (capped && anchor >= 2) {
      thinSlot = anchor;
      if (anchor >= 3) thickSlot = anchor - 1;
    }
    for (int i = 1; i <= anchor; i++) {
      if (i == thinSlot) joints.add(new Joint(path.get(i), false));
      else if (i == thickSlot) joints.add(new Joint(path.get(i), true));
      else logs.add(path.get(i));
    }
    if (fill) {
      // Seeded with the whole path, trunk and joint cells included, so a corner lying on the path
      // counts as filled. Each bridge is added before the next step, so two steps sharing a corner
      // never both fill it.
      Set<BlockPos> built = new HashSet<>(path);
      BlockPos trunk = path.get(0);
      // Starts at 0, so the step from the trunk to the first position is bridged too.
      for (int i = 0; i < anchor; i++) {
        for (BlockPos gap : bestRoute(path.get(i), path.get(i + 1), trunk, built, placeable, skippable)) {
          built.add(gap);
          joints.add(new Joint(gap, true));
        }
      }
    }
    return new Plan(logs, joints);
  }

  /**
   * The cells to fill so that the step from {@code a} to {@code b} is connected face to face.
   * Empty when the step is straight or longer than one block on any axis, or when some route
   * through the corners is already covered by {@code built} or {@code skippable} cells.
   *
   * <p>Otherwise the routes, one per ordering of the changed axes, are tried lowest first and
   * then nearest the trunk; the first one whose uncovered cells are all placeable gives the
   * cells to fill. Empty when no route qualifies.
   */
  private static List<BlockPos> bestRoute(BlockPos a, BlockPos b, BlockPos trunk,
      Set<BlockPos> built, Predicate<BlockPos> placeable, Predicate<BlockPos> skippable) {
    int[] delta = {b.m_123341_() - a.m_123341_(), b.m_123342_() - a.m_123342_(), b.m_123343_() - a.m_123343_()};
    List<Integer> axes = new ArrayList<>();
    for (int axis = 0; axis < 3; axis++) {
      if (delta[axis] == 0) continue;
      // Steps longer than one block on an axis are never bridged.
      if (Math.abs(delta[axis]) > 1) return List.of();
      axes.add(axis);
    }
    // A straight step is already face-connected.
    if (axes.size() <= 1) return List.of();
    List<List<BlockPos>> routes = new ArrayList<>();
    for (List<Integer> order : permutations(axes)) {
      List<BlockPos> route = new ArrayList<>();
      int[] p = {a.m_123341_(), a.m_123342_(), a.m_123343_()};
      // A route holds one cell fewer than the changed axes, since the last move lands on b. For a
      // step of (1, 1, 0), the two orders give the corners a + (1, 0, 0) and a + (0, 1, 0). Three
      // changed axes give six routes of two cells each.
      for (int i = 0; i < order.size() - 1; i++) {
        p[order.get(i)] += delta[order.get(i)];
        route.add(new BlockPos(p[0], p[1], p[2]));
      }
      routes.add(route);
    }
    routes.sort(Comparator
      .comparingInt((List<BlockPos> r) -> r.stream().mapToInt(Vec3i::m_123342_).sum())
      .thenComparingDouble(r -> r.stream().mapToDouble(pt -> pt.m_123331_(trunk)).sum()));
    // All routes are checked for existing cover before any is chosen, so a covered route that
    // sorts later still wins and no extra joints are added.
    for (List<BlockPos> route : routes) {
      if (route.stream().allMatch(pt -> built.contains(pt) || skippable.test(pt))) return List.of();
    }
    for (List<BlockPos> route : routes) {
      List<BlockPos> blocks = new ArrayList<>();
      boolean closeable = true;
      for (BlockPos pt : route) {
        // Covered cells are skipped, so the chosen route's list may be partial.
        if (built.contains(pt) || skippable.test(pt)) continue;
        if (!placeable.test(pt)) {
          closeable = false;
          break;
        }
        blocks.add(pt);
      }
      if (closeable) return blocks;
    }
    return List.of();
  }

  /** Every ordering of the given axes. */
  private static List<List<Integer>> permutations(List<Integer> axes) {
    // The base case returns a mutable copy because callers prepend to it with add(0, ...).
    if (axes.size() <= 1) return List.of(new ArrayList<>(axes));
    List<List<Integer>> result = new ArrayList<>();
    for (int i = 0; i < axes.size(); i++) {
      List<Integer> rest = new ArrayList<>(axes);
      Integer first = rest.remove(i);
      for (List<Integer> tail : permutations(rest)) {
        tail.add(0, first);
        result.add(tail);
      }
    }
    return result;
  }

  /**
   * Places a plan: the logs with {@code logState} and each joint with {@code jointState}, its
   * thickness set from the plan and waterlogged where water stands. {@code placer} writes one
   * block. Returns the positions of all planned joints.
   */
  public static List<BlockPos> place(LevelAccessor level, Plan plan, BlockState logState, BlockState jointState,
      BiConsumer<BlockPos, BlockState> placer) {
    for (BlockPos pos : plan.logs()) placer.accept(pos, logState);
    List<BlockPos> placed = new ArrayList<>(plan.joints().size());
    for (Joint joint : plan.joints()) {
      boolean flooded = level.m_6425_(joint.pos()).m_76152_() == Fluids.f_76193_;
      placer.accept(joint.pos(), jointState
        .m_61124_(BranchJointBlock.THICK, joint.thick())
        .m_61124_(BranchJointBlock.WATERLOGGED, flooded));
      placed.add(joint.pos());
    }
    return placed;
  }

  /**
   * Updates every joint block at the given positions to its state connected to its neighbours,
   * writing it back only when it changed.
   */
  public static void reconnect(LevelAccessor level, Iterable<BlockPos> positions) {
    for (BlockPos pos : positions) {
      BlockState state = level.m_8055_(pos);
      if (!(state.m_60734_() instanceof BranchJointBlock)) continue;
      BlockState connected = BranchJointBlock.connectedState(level, pos, state);
      // flag 2: send the change to clients
      if (connected != state) level.m_7731_(pos, connected, 2);
    }
  }
}
