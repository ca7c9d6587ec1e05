// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Node (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** One place of a path search: its costs so far (g), to go (h) and in all (f), and where it was reached from. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    private final int hash;
    public int heapIdx = -1;
    public float g;
    public float h;
    public float f;
    public Node cameFrom;
    public Node f_77278_;
    public boolean closed;
    public boolean f_77279_;
    public float walkedDistance;
    public float f_77281_;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    public Node(int x, int y, int z) {
        this.x = x; this.y = y; this.z = z;
        this.f_77271_ = x; this.f_77272_ = y; this.f_77273_ = z;
        this.hash = createHash(x, y, z);
    }

    public static int createHash(int x, int y, int z) {
        return y & 255 | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0);
    }

    public float distanceTo(Node o) { return Mth.sqrt(distanceToSqr(o)); }
    public float distanceToSqr(Node o) {
        float dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public float distanceTo(BlockPos p) {
        float dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public float distanceManhattan(Node o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }
    public BlockPos m_77288_() { return asBlockPos(); }

    public boolean inOpenSet() { return heapIdx >= 0; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && hash == n.hash && x == n.x && y == n.y && z == n.z;
    }
    @Override
    public int hashCode() { return hash; }
    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
