// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MoveToBlockGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.LevelReader;

/** Searches the box around the mob for a valid block, walks there and reports when it is reached. */
public abstract class MoveToBlockGoal extends Goal {
    protected final PathfinderMob mob;
    public final double speedModifier;
    protected int nextStartTick;
    protected int tryTicks;
    protected BlockPos blockPos = BlockPos.ZERO;
    private boolean reachedTarget;
    private final int searchRange;
    private final int verticalSearchRange;
    protected int verticalSearchStart;

    public MoveToBlockGoal(PathfinderMob mob, double speed, int range) { this(mob, speed, range, 1); }
    public MoveToBlockGoal(PathfinderMob mob, double speed, int range, int vertical) {
        this.mob = mob; this.speedModifier = speed; this.searchRange = range; this.verticalSearchRange = vertical;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }
    @Override public boolean m_8036_() {
        if (nextStartTick > 0) { nextStartTick--; return false; }
        nextStartTick = nextStartTick(mob);
        return findNearestBlock();
    }
    protected int nextStartTick(PathfinderMob mob) { return reducedTickDelay(200 + mob.getRandom().nextInt(200)); }
    /**
     * The stay limit is fixed at 1200 here; Minecraft rolls a random limit of at least 1200 ticks
     * each time the goal starts.
     */
    @Override public boolean m_8045_() { return tryTicks >= -1200 && tryTicks <= 1200 && isValidTarget(mob.level(), blockPos); }
    @Override public void m_8056_() { moveMobToBlock(); tryTicks = 0; }
    protected void moveMobToBlock() { mob.getNavigation().moveTo(blockPos.getX() + 0.5, blockPos.getY() + 1, blockPos.getZ() + 0.5, speedModifier); }
    public double acceptedDistance() { return 1.0; }
    protected BlockPos getMoveToTarget() { return blockPos.above(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        BlockPos target = getMoveToTarget();
        if (!target.closerToCenterThan(mob.position(), acceptedDistance())) {
            reachedTarget = false;
            tryTicks++;
            if (shouldRecalculatePath()) mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speedModifier);
        } else {
            reachedTarget = true;
            tryTicks--;
        }
    }
    public boolean shouldRecalculatePath() { return tryTicks % 40 == 0; }
    protected boolean isReachedTarget() { return reachedTarget; }
    /** Scans outward from the mob, nearest layers first. */
    protected boolean findNearestBlock() {
        BlockPos origin = mob.blockPosition();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = verticalSearchStart; dy <= verticalSearchRange; dy = dy > 0 ? -dy : 1 - dy) {
            for (int r = 0; r < searchRange; r++) {
                for (int dx = 0; dx <= r; dx = dx > 0 ? -dx : 1 - dx) {
                    for (int dz = dx < r && dx > -r ? r : 0; dz <= r; dz = dz > 0 ? -dz : 1 - dz) {
                        p.setWithOffset(origin, dx, dy - 1, dz);
                        // Minecraft also skips blocks outside the mob's home restriction; this
                        // stub accepts any valid block.
                        if (isValidTarget(mob.level(), p)) { blockPos = p.immutable(); return true; }
                    }
                }
            }
        }
        return false;
    }
    protected abstract boolean isValidTarget(LevelReader level, BlockPos pos);
}
