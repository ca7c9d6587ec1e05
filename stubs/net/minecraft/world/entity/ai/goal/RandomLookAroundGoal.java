// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private double relX, relZ;
    private int lookTime;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean m_8036_() { return mob.getRandom().nextFloat() < 0.02F; }
    @Override public boolean m_8045_() { return lookTime >= 0; }
    @Override public void m_8056_() {
        double a = Math.PI * 2 * mob.getRandom().nextDouble();
        relX = Math.cos(a); relZ = Math.sin(a); lookTime = 20 + mob.getRandom().nextInt(20);
    }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { lookTime--; mob.getLookControl().setLookAt(mob.getX() + relX, mob.getEyeY(), mob.getZ() + relZ); }
}
