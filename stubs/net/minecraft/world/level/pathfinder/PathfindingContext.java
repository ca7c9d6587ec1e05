// Stand-in for Minecraft 1.21's net.minecraft.world.level.pathfinder.PathfindingContext (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The level and mob a node evaluator works for. */
public class PathfindingContext {
    private final CollisionGetter level;
    private final Mob mob;
    private final BlockPos mobPosition;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
        this.mobPosition = mob.blockPosition();
    }

    public CollisionGetter level() { return level; }
    public Mob mob() { return mob; }
    public BlockPos mobPosition() { return mobPosition; }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
