// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.Goal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public boolean canUse() { return m_8036_(); }
    /**
     * Defaults to false, so a goal that overrides nothing never starts; Minecraft's Goal leaves
     * canUse abstract.
     */
    public boolean m_8036_() { return false; }
    public boolean canContinueToUse() { return m_8045_(); }
    public boolean m_8045_() { return canUse(); }
    public boolean isInterruptable() { return m_6767_(); }
    public boolean m_6767_() { return true; }
    public void start() { m_8056_(); }
    public void m_8056_() { }
    public void stop() { m_8041_(); }
    public void m_8041_() { }
    public boolean requiresUpdateEveryTick() { return m_183429_(); }
    public boolean m_183429_() { return false; }
    public void tick() { m_8037_(); }
    public void m_8037_() { }
    public void setFlags(EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
    public void m_7021_(EnumSet<Flag> flags) { setFlags(flags); }
    public EnumSet<Flag> getFlags() { return flags; }
    public EnumSet<Flag> m_7684_() { return getFlags(); }
    protected int adjustedTickDelay(int ticks) { return requiresUpdateEveryTick() ? ticks : (ticks + 1) / 2; }
    protected static int reducedTickDelay(int ticks) { return (ticks + 1) / 2; }
    protected static int m_186073_(int ticks) { return reducedTickDelay(ticks); }

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
