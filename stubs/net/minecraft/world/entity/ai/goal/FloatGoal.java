// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.FloatGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;
    public FloatGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP)); mob.getNavigation().setCanFloat(true); }
    /**
     * Any water counts here; Minecraft also needs the water deeper than the mob's jump threshold.
     */
    @Override public boolean m_8036_() { return mob.isInWater() || mob.isInLava(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { if (mob.getRandom().nextFloat() < 0.8F) mob.getJumpControl().jump(); }
}
