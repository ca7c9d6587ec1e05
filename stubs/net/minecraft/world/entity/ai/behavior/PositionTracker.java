// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.behavior.PositionTracker (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    Vec3 currentPosition();
    BlockPos currentBlockPosition();
}
