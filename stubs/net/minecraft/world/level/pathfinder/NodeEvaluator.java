// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.NodeEvaluator (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

/**
 * Turns places of the level into path nodes for one mob. The plain names are the ones the path finder
 * calls; each hands on to its runtime name, so that an override under either name is reached.
 */
public abstract class NodeEvaluator {
    protected PathNavigationRegion level;
    protected PathNavigationRegion f_77312_;
    protected Mob mob;
    protected Mob f_77313_;
    protected final Int2ObjectMap<Node> nodes = new Int2ObjectOpenHashMap<>();
    /** The mob's width, height and depth in whole blocks. */
    protected int f_77315_;
    protected int f_77316_;
    protected int f_77317_;
    /** The level and mob of the search under way (null between searches). */
    protected PathfindingContext currentContext;
    private final it.unimi.dsi.fastutil.longs.Long2ObjectMap<BlockPathTypes> pathTypeCache = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;

    public void prepare(PathNavigationRegion level, Mob mob) { m_6028_(level, mob); }
    public void m_6028_(PathNavigationRegion level, Mob mob) {
        this.level = level; this.f_77312_ = level;
        this.mob = mob; this.f_77313_ = mob;
        nodes.clear();
        f_77315_ = Mth.floor(mob.getBbWidth() + 1.0F);
        f_77316_ = Mth.floor(mob.getBbHeight() + 1.0F);
        f_77317_ = f_77315_;
        currentContext = new PathfindingContext(level, mob);
        pathTypeCache.clear();
    }

    public void done() { m_6802_(); }
    public void m_6802_() {
        level = f_77312_ = null;
        mob = f_77313_ = null;
        currentContext = null;
        pathTypeCache.clear();
    }

    protected Node getNode(BlockPos pos) { return getNode(pos.getX(), pos.getY(), pos.getZ()); }
    protected Node getNode(int x, int y, int z) { return m_5676_(x, y, z); }
    protected Node m_5676_(int x, int y, int z) { return nodes.computeIfAbsent(Node.createHash(x, y, z), k -> new Node(x, y, z)); }

    public Node getStart() { return m_7171_(); }
    public abstract Node m_7171_();

    public Target getGoal(double x, double y, double z) { return m_7568_(x, y, z); }
    public Target m_7568_(double x, double y, double z) { return new Target(getNode(Mth.floor(x), Mth.floor(y), Mth.floor(z))); }

    public int getNeighbors(Node[] out, Node node) { return m_6065_(out, node); }
    public abstract int m_6065_(Node[] out, Node node);

    public BlockPathTypes getBlockPathType(BlockGetter level, int x, int y, int z, Mob mob) { return m_7209_(level, x, y, z, mob); }
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) { return getBlockPathType(level, x, y, z); }
    public BlockPathTypes getBlockPathType(BlockGetter level, int x, int y, int z) { return m_8086_(level, x, y, z); }
    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    /** The later form of the place's type, asked with a context. */
    public BlockPathTypes getPathType(PathfindingContext context, int x, int y, int z) {
        return m_8086_(context.level(), x, y, z);
    }

    /** The place's type for the search under way, worked out once per place and search. */
    protected BlockPathTypes getCachedPathType(int x, int y, int z) {
        return pathTypeCache.computeIfAbsent(BlockPos.asLong(x, y, z), k -> getPathType(currentContext, x, y, z));
    }

    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void m_77351_(boolean b) { setCanPassDoors(b); }
    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanFloat(boolean b) { canFloat = b; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canFloat() { return canFloat; }
}
