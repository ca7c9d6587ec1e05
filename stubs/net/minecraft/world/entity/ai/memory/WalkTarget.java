// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.WalkTarget (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final net.minecraft.world.entity.ai.behavior.PositionTracker target;
    private final float speedModifier;
    /**
     * No getter reads this here; Minecraft's WalkTarget has getCloseEnoughDist.
     */
    private final int closeEnoughDist;

    public WalkTarget(net.minecraft.world.entity.ai.behavior.PositionTracker target, float speed, int closeEnough) { this.target = target; this.speedModifier = speed; this.closeEnoughDist = closeEnough; }
    public WalkTarget(BlockPos target, float speed, int closeEnough) { this(new net.minecraft.world.entity.ai.behavior.BlockPosTracker(target), speed, closeEnough); }
    public WalkTarget(Vec3 target, float speed, int closeEnough) { this(BlockPos.containing(target.x, target.y, target.z), speed, closeEnough); }
    public net.minecraft.world.entity.ai.behavior.PositionTracker getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
}
