// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.BlockSnapshot (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it was at a position, taken before a change. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;

    private BlockSnapshot(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos.m_7949_();
    }

    public static BlockSnapshot create(LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }
}
