// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A found path: its nodes in order, how far along it the mob is, and whether it reaches the target. */
public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(new Node(target.getX(), target.getY(), target.getZ()));
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public boolean m_77392_() { return isDone(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node m_77395_() { return getEndNode(); }
    public Node getNode(int i) { return nodes.get(i); }
    public Node m_77375_(int i) { return getNode(i); }
    public int getNodeCount() { return nodes.size(); }
    public int m_77398_() { return getNodeCount(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public int m_77399_() { return getNextNodeIndex(); }
    public void setNextNodeIndex(int i) { nextNodeIndex = i; }
    public Vec3 getEntityPosAtNode(Entity entity, int i) {
        Node n = nodes.get(i);
        double w = (int) (entity.getBbWidth() + 1.0F) * 0.5D;
        return new Vec3(n.x + w, n.y, n.z + w);
    }
    public BlockPos getNodePos(int i) { return nodes.get(i).asBlockPos(); }
    public BlockPos m_77396_(int i) { return getNodePos(i); }
    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }
    public BlockPos m_77400_() { return getNextNodePos(); }
    public boolean sameAs(Path o) {
        if (o == null || o.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(o.nodes.get(i))) return false;
        return true;
    }
    public boolean canReach() { return reached; }
    public boolean m_77403_() { return canReach(); }
    public BlockPos getTarget() { return target; }
    public BlockPos m_77406_() { return getTarget(); }
    public float getDistToTarget() { return distToTarget; }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
