/*
 * Extends the base node evaluator so paths can add straight up or down climb steps and, for
 * crawling envelopes, sideways steps along surfaces. prepare reads the mob's InvaderNavigation
 * envelope and the configured climb malus, getNeighbors appends the extra nodes after the
 * inherited ones, and done clears the per-search state. A candidate is written into the caller's
 * array only after it passes an anchor or floor test through SurfaceCrawl, is not a full collision
 * cube, and leaves room for the mob.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

public class ClimbNodeEvaluator extends OvergrownNodeEvaluator {

    /**
     * Offsets getNeighbors tries for climb steps: one block up, then one block down.
     */
    private static final int[] VERTICAL = {1, -1};

    /**
     * Candidate cell position, kept apart from crawlFloorScratch because hasFloor moves its own
     * scratch one block down while the candidate is still needed afterwards, as in the hasFloor
     * then hasAnyAnchor test.
     */
    private final BlockPos.MutableBlockPos climbScratch = new BlockPos.MutableBlockPos();

    private final BlockPos.MutableBlockPos crawlFloorScratch = new BlockPos.MutableBlockPos();

    /**
     * Extra cost for climb and crawl nodes; a negative value turns both off for the whole search.
     */
    private float climbMalus;

    @Nullable
    private CollisionContext climbContext;
    @Nullable
    private InvaderNavigation.Envelope climbEnvelope;

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        super.prepare(region, mob);

        InvaderNavigation.Envelope envelope = requestEnvelope();
        // An envelope that cannot climb yields -1, which getNeighbors treats as disabled; a
        // negative configured malus has the same effect.
        this.climbMalus = envelope != null && !envelope.canClimb()
                ? -1.0F
                : OvergrownVegetationConfig.COMMON.arboraClimbPathMalus.get().floatValue();
        this.climbEnvelope = envelope;

        this.climbContext = CollisionContext.of(mob);
    }

    @Override
    public void done() {
        this.climbContext = null;
        this.climbEnvelope = null;
        super.done();
    }

    @Override
    public int getNeighbors(Node[] out, Node current) {
        int count = super.getNeighbors(out, current);
        float malus = this.climbMalus;
        // Climbing is disabled, so only the inherited neighbors are returned.
        if (malus < 0.0F) return count;

        for (int dy : VERTICAL) {
            count = addClimbNode(out, count, current, dy, malus);
        }
        InvaderNavigation.Envelope envelope = this.climbEnvelope;
        if (envelope != null && envelope.crawl()) {
            count = addCrawlNodes(out, count, current, malus);
        }
        return count;
    }

    /**
     * Adds sideways crawl steps in four directions. From a floor it only steps down off an edge:
     * the neighbor needs no floor at this level or one below, and both it and the cell beneath
     * must fit, giving a floor node one block lower. Off the floor it takes a fitting neighbor
     * with no floor that touches an anchor, steps onto a floored cell one up when the level
     * neighbor is blocked, and under a ceiling also adds the cell diagonally above.
     */
    private int addCrawlNodes(Node[] out, int count, Node current, float malus) {
        CollisionGetter level = this.currentContext.level();
        BlockPos.MutableBlockPos scratch = this.climbScratch;
        BlockPos.MutableBlockPos floor = this.crawlFloorScratch;

        boolean onFloor = hasFloor(level, floor, current.x, current.y, current.z);
        boolean ceilingAbove = false;
        if (!onFloor) {
            scratch.set(current.x, current.y, current.z);
            ceilingAbove = SurfaceCrawl.isAnchor(level, scratch, Direction.UP);
        }

        for (Direction d : HORIZONTAL) {
            // addCrawlNode does not check bounds itself, so this guard and the one before the
            // ceiling step keep out from overflowing.
            if (count >= out.length) break;
            int nx = current.x + d.getStepX();
            int nz = current.z + d.getStepZ();

            if (onFloor) {
                if (hasFloor(level, floor, nx, current.y, nz)
                        || hasFloor(level, floor, nx, current.y - 1, nz)) continue;
                scratch.set(nx, current.y, nz);
                if (!crawlFits(level, scratch)) continue;
                scratch.set(nx, current.y - 1, nz);
                if (!crawlFits(level, scratch)) continue;
                count = addCrawlNode(out, count, nx, current.y - 1, nz, malus, true);
                continue;
            }

            scratch.set(nx, current.y, nz);
            if (!crawlFits(level, scratch)) {
                if (hasFloor(level, floor, nx, current.y + 1, nz)) {
                    scratch.set(nx, current.y + 1, nz);
                    if (crawlFits(level, scratch)) {
                        count = addCrawlNode(out, count, nx, current.y + 1, nz, malus, false);
                    }
                }
                continue;
            }
            if (!hasFloor(level, floor, nx, current.y, nz)
                    && SurfaceCrawl.hasAnyAnchor(level, scratch)) {
                count = addCrawlNode(out, count, nx, current.y, nz, malus, true);
            }
            if (ceilingAbove && count < out.length) {
                scratch.set(nx, current.y + 1, nz);
                if (crawlFits(level, scratch)) {
                    count = addCrawlNode(out, count, nx, current.y + 1, nz, malus, true);
                }
            }
        }
        return count;
    }

    /**
     * Floor nodes reject WATER, are stored as WALKABLE and take the larger of the climb and type
     * malus; other nodes keep their own type and malus. f_77281_ is only raised here, never
     * lowered.
     */
    private int addCrawlNode(Node[] out, int count, int x, int y, int z, float malus, boolean floor) {
        Node open = this.nodes.get(Node.createHash(x, y, z));
        if (open != null && open.closed) return count;

        BlockPathTypes type = getCachedPathType(x, y, z);
        float typeMalus = this.mob.getPathfindingMalus(type);
        if (typeMalus < 0.0F || (floor && type == BlockPathTypes.WATER)) return count;

        // Closed is checked again because the earlier lookup only finds nodes already in the map.
        Node node = getNode(x, y, z);
        if (node.closed) return count;
        if (floor) {
            node.f_77282_ = BlockPathTypes.WALKABLE;
            node.f_77281_ = Math.max(node.f_77281_, Math.max(malus, typeMalus));
        } else {
            node.f_77282_ = type;
            node.f_77281_ = Math.max(node.f_77281_, typeMalus);
        }
        out[count++] = node;
        return count;
    }

    /**
     * A collision shape identical to Shapes.block() is rejected outright; anything else goes to
     * the box test in canOccupyHere.
     */
    private boolean crawlFits(CollisionGetter level, BlockPos pos) {
        if (this.climbContext != null
                && level.getBlockState(pos).getCollisionShape(level, pos, this.climbContext) == Shapes.block()) {
            return false;
        }
        return canOccupyHere(level, pos);
    }

    /**
     * Solid if the block at y - 1 blocks motion or SurfaceCrawl.raisedFromBelow accepts it;
     * scratch is left at y - 1.
     */
    private static boolean hasFloor(CollisionGetter level, BlockPos.MutableBlockPos scratch, int x, int y, int z) {
        scratch.set(x, y - 1, z);
        return level.getBlockState(scratch).blocksMotion() || SurfaceCrawl.raisedFromBelow(level, scratch);
    }

    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /**
     * Adds the cell directly above or below when it has an anchor, is not a full cube, fits the
     * mob and has an allowed path type. Water stays WATER, the rest become WALKABLE.
     */
    private int addClimbNode(Node[] out, int count, Node current, int dy, float malus) {
        if (count >= out.length) return count;
        Node open = this.nodes.get(Node.createHash(current.x, current.y + dy, current.z));
        if (open != null && open.closed) return count;

        this.climbScratch.set(current.x, current.y + dy, current.z);
        CollisionGetter level = this.currentContext.level();
        if (!SurfaceCrawl.hasAnyAnchor(level, this.climbScratch)) return count;

        if (this.climbContext != null
                && level.getBlockState(this.climbScratch)
                        .getCollisionShape(level, this.climbScratch, this.climbContext) == Shapes.block()) return count;

        if (!canOccupyHere(level, this.climbScratch)) return count;

        BlockPathTypes type = getCachedPathType(current.x, current.y + dy, current.z);
        float typeMalus = this.mob.getPathfindingMalus(type);
        if (typeMalus < 0.0F) return count;

        Node climbNode = getNode(this.climbScratch.getX(), this.climbScratch.getY(), this.climbScratch.getZ());
        if (climbNode.closed) return count;
        climbNode.f_77282_ = type == BlockPathTypes.WATER ? BlockPathTypes.WATER : BlockPathTypes.WALKABLE;
        climbNode.f_77281_ = Math.max(climbNode.f_77281_, Math.max(malus, typeMalus));
        out[count++] = climbNode;
        return count;
    }

    /**
     * Example: pos (10, 64, 5), corridorOffset 0.5, width 0.6 give x from 10.2 to 10.8, shrunk by
     * 0.02 per side to 10.22 to 10.78.
     */
    private boolean canOccupyHere(CollisionGetter level, BlockPos pos) {
        InvaderNavigation.Envelope envelope = this.climbEnvelope;
        if (envelope == null) return SurfaceCrawl.canOccupy(this.mob, level, pos);
        if (pos.getY() < this.mob.level().getMinBuildHeight()
                || pos.getY() >= this.mob.level().getMaxBuildHeight())
            return false;
        double cx = pos.getX() + envelope.corridorOffset();
        double cz = pos.getZ() + envelope.corridorOffset();
        double half = envelope.width() / 2.0;
        AABB box = new AABB(cx - half, pos.getY(), cz - half,
                cx + half, pos.getY() + envelope.height(), cz + half).deflate(0.02);
        return level.noCollision(this.mob, box);
    }
}
