// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.PanicGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** After being hurt (or while burning), runs to a random spot nearby. */
public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX, posY, posZ;

    public PanicGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE)); }
    protected boolean shouldPanic() { return mob.getLastHurtByMob() != null || mob.isOnFire(); }
    @Override public boolean m_8036_() {
        if (!shouldPanic()) return false;
        Vec3 v = DefaultRandomPos.getPos(mob, 5, 4);
        if (v == null) return false;
        posX = v.x; posY = v.y; posZ = v.z;
        return true;
    }
    @Override public void m_8056_() { mob.getNavigation().moveTo(posX, posY, posZ, speedModifier); }
    @Override public boolean m_8045_() { return !mob.getNavigation().isDone(); }
}
