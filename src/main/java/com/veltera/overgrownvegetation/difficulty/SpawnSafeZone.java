package com.veltera.overgrownvegetation.difficulty;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The protected zone around the overworld spawn point, sized by
 * {@link DifficultySetting#SPAWN_SAFE_RADIUS}; a radius of 0 or less means no protection.
 */
public final class SpawnSafeZone {

    private SpawnSafeZone() {
    }

    /** Whether {@code pos} is protected: in the overworld, and within the horizontal
     * {@link DifficultySetting#SPAWN_SAFE_RADIUS} of the spawn point. Height is not involved. */
    public static boolean protects(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return false;
        // Off the server thread without a cached book, this reads the default radius.
        double radius = WorldDifficultyData.ofFromAnyThread(level.m_7654_(), DifficultySetting.SPAWN_SAFE_RADIUS);
        if (radius <= 0) return false;
        BlockPos spawn = level.m_220360_();
        // Both sides add 0.5, so dx and dz equal the block offsets. With radius 16, a block 16
        // east is protected, but one 12 east and 12 south is not (288 > 256).
        double dx = pos.m_123341_() + 0.5 - (spawn.m_123341_() + 0.5);
        double dz = pos.m_123343_() + 0.5 - (spawn.m_123343_() + 0.5);
        // Comparing squares avoids a square root. The zone is a disc, not a square.
        return dx * dx + dz * dz <= radius * radius;
    }
}
