// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.ContainerOpenersCounter (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Counts the players that have a container open and reports the first opening and last closing. */
public abstract class ContainerOpenersCounter {
    private int openCount;

    protected abstract void m_142292_(Level level, BlockPos pos, BlockState state);
    protected abstract void m_142289_(Level level, BlockPos pos, BlockState state);
    protected abstract void m_142148_(Level level, BlockPos pos, BlockState state, int oldCount, int newCount);
    protected abstract boolean m_142718_(Player player);

    /**
     * No container-open game event is sent on the first opening and no recheck is scheduled.
     * decrementOpeners sends no close event either. The real counter does all three.
     */
    public void incrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        int old = openCount++;
        if (old == 0) m_142292_(level, pos, state);
        m_142148_(level, pos, state, old, openCount);
    }
    public void m_155452_(Player player, Level level, BlockPos pos, BlockState state) { incrementOpeners(player, level, pos, state); }

    public void decrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        if (openCount == 0) return;
        int old = openCount--;
        if (openCount == 0) m_142289_(level, pos, state);
        m_142148_(level, pos, state, old, openCount);
    }
    public void m_155468_(Player player, Level level, BlockPos pos, BlockState state) { decrementOpeners(player, level, pos, state); }

    /** Counts again the players near the container that have it open. */
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
        AABB box = new AABB(pos).inflate(5.0D);
        int n = 0;
        for (Player p : level.getEntitiesOfClass(Player.class, box)) if (m_142718_(p)) n++;
        int old = openCount;
        if (old == n) return;
        openCount = n;
        if (n > 0 && old == 0) m_142292_(level, pos, state);
        else if (n == 0) m_142289_(level, pos, state);
        m_142148_(level, pos, state, old, n);
    }
    public void m_155476_(Level level, BlockPos pos, BlockState state) { recheckOpeners(level, pos, state); }

}
