// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.WalkNodeEvaluator (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Nodes for a walking mob: one step up, a few down, around solid blocks, through open doors. */
public class WalkNodeEvaluator extends NodeEvaluator {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    @Override
    public Node m_7171_() {
        BlockPos pos = mob.blockPosition();
        int y = pos.getY();
        // Only the rise out of water is handled here; otherwise the start is the mob's block
        // position, whereas Minecraft adjusts it to the ground under the mob.
        if (canFloat && mob.isInWater()) {
            while (level.getFluidState(new BlockPos(pos.getX(), y, pos.getZ())).is(Fluids.WATER)) y++;
        }
        return getStartNode(new BlockPos(pos.getX(), y, pos.getZ()));
    }

    @Override public Node getStart() { return m_7171_(); }
    protected Node getStartNode(BlockPos pos) { return m_230631_(pos); }
    protected Node m_230631_(BlockPos pos) {
        Node n = getNode(pos);
        BlockPathTypes t = typeFor(pos.getX(), pos.getY(), pos.getZ());
        n.f_77282_ = t;
        n.f_77281_ = malus(t);
        return n;
    }

    @Override public int getNeighbors(Node[] out, Node node) { return m_6065_(out, node); }
    @Override
    public int m_6065_(Node[] out, Node node) {
        int count = 0;
        // Only the four straight neighbours are tried here; Minecraft also tries diagonals when
        // both sides beside them are accepted.
        for (Direction d : HORIZONTAL) {
            Node n = findAcceptedNode(node.x + d.getStepX(), node.y, node.z + d.getStepZ());
            if (n != null && !n.closed && !n.f_77279_ && count < out.length) out[count++] = n;
        }
        return count;
    }

    /** The node to stand on next to the current one: the same height, one step up, or a drop of up to three. */
    private Node findAcceptedNode(int x, int y, int z) {
        if (standable(x, y, z)) return accept(x, y, z);
        // This steps up exactly one block and drops at most three; Minecraft uses the mob's step
        // height and its max fall distance.
        if (standable(x, y + 1, z) && clear(x, y + mob.getBbHeight() + 0.5D, z) ) return accept(x, y + 1, z);
        for (int drop = 1; drop <= 3; drop++) {
            if (!passable(x, y - drop + 1, z)) return null;
            if (standable(x, y - drop, z)) return accept(x, y - drop, z);
        }
        return null;
    }

    private boolean clear(int x, double top, int z) {
        return passable(x, (int) Math.floor(top), z);
    }

    private Node accept(int x, int y, int z) {
        BlockPathTypes t = typeFor(x, y, z);
        float m = malus(t);
        if (m < 0.0F) return null;
        Node n = getNode(x, y, z);
        n.f_77282_ = t;
        n.f_77281_ = Math.max(n.f_77281_, m);
        return n;
    }

    private float malus(BlockPathTypes t) { return mob.getPathfindingMalus(t); }

    /** The mob fits at (x, y, z) and has ground (or water, when it floats) under it. */
    private boolean standable(int x, int y, int z) {
        for (int dy = 0; dy < f_77316_; dy++) if (!passable(x, y + dy, z)) return false;
        BlockPathTypes below = typeFor(x, y - 1, z);
        if (below == BlockPathTypes.WATER && canFloat) return true;
        return below == BlockPathTypes.BLOCKED || below == BlockPathTypes.LEAVES || below == BlockPathTypes.FENCE
                || below == BlockPathTypes.DOOR_WOOD_CLOSED || below == BlockPathTypes.DOOR_IRON_CLOSED || below == BlockPathTypes.TRAPDOOR;
    }

    private boolean passable(int x, int y, int z) {
        BlockPathTypes t = typeFor(x, y, z);
        if (t == BlockPathTypes.DOOR_WOOD_CLOSED) return canOpenDoors || canPassDoors;
        return malus(t) >= 0.0F && t != BlockPathTypes.BLOCKED;
    }

    private BlockPathTypes typeFor(int x, int y, int z) {
        BlockPathTypes t = getBlockPathType(level, x, y, z, mob);
        return t == null ? BlockPathTypes.BLOCKED : t;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return getBlockPathTypeStatic(level, new BlockPos.MutableBlockPos(x, y, z));
    }

    /** The type of the place by its block alone. */
    public static BlockPathTypes getBlockPathTypeStatic(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockState s = level.getBlockState(pos);
        Block b = s.getBlock();
        // Far fewer kinds of block are told apart than in Minecraft: cactus, berry bushes, honey,
        // powder snow and cocoa fall to the collision test, and WALKABLE is never returned.
        if (s.isAir()) return BlockPathTypes.OPEN;
        FluidState f = s.getFluidState();
        if (f.is(Fluids.LAVA) || f.is(Fluids.FLOWING_LAVA)) return BlockPathTypes.LAVA;
        if (b instanceof BaseFireBlock) return BlockPathTypes.DAMAGE_FIRE;
        if (b instanceof DoorBlock) {
            if (s.getValue(DoorBlock.OPEN)) return BlockPathTypes.DOOR_OPEN;
            return ((DoorBlock) b).type() == net.minecraft.world.level.block.state.properties.BlockSetType.IRON ? BlockPathTypes.DOOR_IRON_CLOSED : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        if (b instanceof TrapDoorBlock) return BlockPathTypes.TRAPDOOR;
        if (b instanceof LeavesBlock) return BlockPathTypes.LEAVES;
        if (b instanceof FenceBlock || b instanceof WallBlock || b instanceof FenceGateBlock && !s.getValue(FenceGateBlock.OPEN)) return BlockPathTypes.FENCE;
        if (f.is(Fluids.WATER) || f.is(Fluids.FLOWING_WATER)) return BlockPathTypes.WATER;
        VoxelShape shape = s.getCollisionShape(level, pos, CollisionContext.empty());
        return shape.isEmpty() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) { return getBlockPathTypeStatic(level, pos); }

    /** The height a mob stands at in the place: the top of the shape below, or the place's floor. */
    protected double m_142213_(BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (shape.isEmpty() ? 0.0D : shape.max(Direction.Axis.Y));
    }
}
