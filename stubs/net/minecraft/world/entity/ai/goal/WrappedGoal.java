// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WrappedGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < getPriority(); }
    @Override public boolean m_8036_() { return goal.canUse(); }
    @Override public boolean m_8045_() { return goal.canContinueToUse(); }
    @Override public boolean m_6767_() { return goal.isInterruptable(); }
    @Override public void m_8056_() { if (!isRunning) { isRunning = true; goal.start(); } }
    @Override public void m_8041_() { if (isRunning) { isRunning = false; goal.stop(); } }
    @Override public boolean m_183429_() { return goal.requiresUpdateEveryTick(); }
    @Override public void m_8037_() { goal.tick(); }
    /**
     * setFlags is not forwarded, so flags set on the wrapper never show in getFlags; Minecraft's
     * wrapper passes setFlags to the wrapped goal.
     */
    @Override public EnumSet<Flag> m_7684_() { return goal.getFlags(); }
    public boolean isRunning() { return isRunning; }
    public boolean m_7620_() { return isRunning(); }
    public int getPriority() { return priority; }
    public int m_26012_() { return getPriority(); }
    public Goal getGoal() { return goal; }
    public Goal m_26015_() { return getGoal(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof WrappedGoal w && goal.equals(w.goal)); }
    @Override public int hashCode() { return goal.hashCode(); }
}
