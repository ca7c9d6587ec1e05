// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.FlyNodeEvaluator (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

/** Nodes for a flying mob: every open place in the six directions. */
public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public Node m_7171_() { return getNode(mob.blockPosition()); }

    @Override
    public int m_6065_(Node[] out, Node node) {
        int count = 0;
        // Only the six face neighbours are tried here; Minecraft's flying evaluator also tries
        // diagonal and corner neighbours.
        for (Direction d : Direction.values()) {
            int x = node.x + d.getStepX(), y = node.y + d.getStepY(), z = node.z + d.getStepZ();
            boolean free = true;
            for (int dy = 0; dy < f_77316_ && free; dy++) {
                BlockPathTypes t = getBlockPathType(level, x, y + dy, z, mob);
                free = t != BlockPathTypes.BLOCKED && mob.getPathfindingMalus(t) >= 0.0F;
            }
            if (!free) continue;
            Node n = getNode(x, y, z);
            BlockPathTypes t = getBlockPathType(level, x, y, z, mob);
            n.f_77282_ = t;
            n.f_77281_ = Math.max(0.0F, mob.getPathfindingMalus(t));
            if (!n.closed && !n.f_77279_ && count < out.length) out[count++] = n;
        }
        return count;
    }
}
