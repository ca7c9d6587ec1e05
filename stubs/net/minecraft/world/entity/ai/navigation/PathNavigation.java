// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import com.google.common.collect.ImmutableSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/** Asks the path finder for a path to the target and steers the mob's move control along it, node by node. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected long timeLastRecompute;
    protected boolean hasDelayedRecomputation;
    protected NodeEvaluator nodeEvaluator;
    protected float maxDistanceToWaypoint = 0.5F;
    private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;
    /** Stuck check: the position at the last check, the position progress is measured from, the last position handed in, the time of the last check. */
    protected Vec3 f_26498_ = Vec3.ZERO, f_26499_ = Vec3.ZERO, f_26500_ = Vec3.ZERO;
    protected long f_26503_;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        int range = (int) Math.floor(followRange() * 16.0);
        this.pathFinder = createPathFinder(range);
    }
    /**
     * Falls back to 16 when the mob has no FOLLOW_RANGE attribute; the real class reads the
     * attribute with no fallback.
     */
    private double followRange() { return mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0 : mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    protected PathFinder createPathFinder(int maxVisitedNodes) { return m_5532_(maxVisitedNodes); }
    protected abstract PathFinder m_5532_(int maxVisitedNodes);
    protected abstract Vec3 getTempMobPos();
    protected abstract boolean canUpdatePath();

    public void resetMaxVisitedNodesMultiplier() { maxVisitedNodesMultiplier = 1.0F; }
    public void m_26566_() { resetMaxVisitedNodesMultiplier(); }
    public void setMaxVisitedNodesMultiplier(float m) { maxVisitedNodesMultiplier = m; }
    public void m_26529_(float m) { setMaxVisitedNodesMultiplier(m); }
    public BlockPos getTargetPos() { return targetPos; }
    /** Whether a path may end at pos: on something to stand on. */
    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
    /** The height a point of the path is taken to stand at. */
    protected double getGroundY(Vec3 point) { return point.y; }
    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public NodeEvaluator m_26575_() { return getNodeEvaluator(); }
    public void setCanFloat(boolean b) { m_7008_(b); }
    public void m_7008_(boolean b) { canFloat = b; nodeEvaluator.setCanFloat(b); }
    public boolean canFloat() { return canFloat; }
    public void setSpeedModifier(double s) { speedModifier = s; }

    public void recomputePath() { m_26565_(); }
    public void m_26565_() {
        if (level.getGameTime() - timeLastRecompute > 20L) {
            if (targetPos != null) {
                path = null;
                path = createPath(targetPos, reachRange);
                timeLastRecompute = level.getGameTime();
                hasDelayedRecomputation = false;
            }
        } else {
            hasDelayedRecomputation = true;
        }
    }

    public final Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(Stream<BlockPos> targets, int accuracy) { return createPath(targets.collect(Collectors.toSet()), 8, false, accuracy); }
    public Path createPath(Set<BlockPos> targets, int accuracy) { return createPath(targets, 8, false, accuracy); }
    public Path createPath(BlockPos pos, int accuracy) { return m_7864_(pos, accuracy); }
    public Path m_7864_(BlockPos pos, int accuracy) { return createPath(ImmutableSet.of(pos), 8, false, accuracy); }
    public Path createPath(BlockPos pos, int regionOffset, int accuracy) { return createPath(ImmutableSet.of(pos), 8, false, regionOffset, accuracy); }
    public Path createPath(Entity entity, int accuracy) { return m_6570_(entity, accuracy); }
    public Path m_6570_(Entity entity, int accuracy) { return createPath(ImmutableSet.of(entity.blockPosition()), 16, true, accuracy); }
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy, (float) followRange());
    }
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float maxDistance) {
        return m_148222_(targets, regionOffset, offsetUpward, accuracy, maxDistance);
    }
    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float maxDistance) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        BlockPos from = offsetUpward ? mob.blockPosition().above() : mob.blockPosition();
        int r = (int) (maxDistance + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(level, from.offset(-r, -r, -r), from.offset(r, r, r));
        Path found = pathFinder.findPath(region, mob, targets, maxDistance, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
            resetStuckTimeout();
        }
        return found;
    }
    /** Starts the stuck check afresh from here and now. */
    private void resetStuckTimeout() { f_26503_ = level.getGameTime(); f_26498_ = f_26499_ = f_26500_ = getTempMobPos(); }

    public boolean moveTo(double x, double y, double z, double speed) { return m_26519_(x, y, z, speed); }
    public boolean m_26519_(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return m_5624_(entity, speed); }
    public boolean m_5624_(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }
    public boolean moveTo(Path p, double speed) { return m_26536_(p, speed); }
    public boolean m_26536_(Path p, double speed) {
        if (p == null) { path = null; return false; }
        // Compares paths by reference; the real class compares node lists, trims the path and
        // refuses one with no nodes.
        boolean fresh = p != path;
        path = p;
        if (isDone()) return false;
        if (fresh) resetStuckTimeout();
        speedModifier = speed;
        return true;
    }
    public Path getPath() { return m_26570_(); }
    public Path m_26570_() { return path; }

    public void tick() { m_7638_(); }
    public void m_7638_() {
        tick++;
        if (hasDelayedRecomputation) recomputePath();
        if (isDone()) return;
        // The real class also advances a path it may not update, once the mob is above the next
        // node.
        if (canUpdatePath()) followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        // Aims at next.y unchanged; the real class passes it through getGroundY, which there takes
        // the floor level when the block below is not air.
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }
    protected void followThePath() {
        Vec3 here = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        Vec3 next = path.getNextEntityPos(mob);
        // Advances only on reaching the node; the real class may also advance when the mob can cut
        // the corner toward a later node.
        if (Math.abs(mob.getX() - next.x) < maxDistanceToWaypoint && Math.abs(mob.getZ() - next.z) < maxDistanceToWaypoint
            && Math.abs(here.y - next.y) < 1.0) {
            path.advance();
        }
        m_6481_(here);
    }
    /** Every 100 ticks: a mob that moved less than 1.5 blocks since the last check is stuck and stops. */
    protected void m_6481_(Vec3 pos) {
        f_26500_ = pos;
        long now = level.getGameTime();
        if (now - f_26503_ < 100L) return;
        // Uses a fixed 1.5-block threshold on game time; the real class scales the distance with
        // the mob's speed and counts its own ticks.
        if (pos.distanceToSqr(f_26499_) < 2.25) stop();
        f_26503_ = now;
        f_26498_ = pos;
        f_26499_ = pos;
    }
    public boolean isDone() { return m_26571_(); }
    public boolean m_26571_() { return path == null || path.isDone(); }
    public boolean m_26572_() { return !isDone(); }
    public void stop() { m_26573_(); }
    public void m_26573_() { path = null; }
}
