// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.behavior.BlockPosTracker (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centerPosition;
    public BlockPosTracker(BlockPos pos) { this.pos = pos.immutable(); this.centerPosition = Vec3.atCenterOf(pos); }
    @Override public Vec3 currentPosition() { return centerPosition; }
    @Override public BlockPos currentBlockPosition() { return pos; }
}
