// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomStrollGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Every so often walks to a random spot within ten blocks. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final PathfinderMob f_25725_;
    protected double wantedX, wantedY, wantedZ;
    protected final double speedModifier;
    protected int interval;
    protected boolean forceTrigger;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    protected final boolean checkNoActionTime;

    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) { this(mob, speed, interval, true); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval, boolean checkNoActionTime) {
        this.mob = mob; this.f_25725_ = mob; this.speedModifier = speed; this.interval = interval; this.checkNoActionTime = checkNoActionTime; setFlags(EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        if (mob.isVehicle()) return false;
        // checkNoActionTime goes unread; Minecraft then skips strolling once the mob's no-action
        // time reaches 100.
        if (!forceTrigger && mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        var pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x; wantedY = pos.y; wantedZ = pos.z; forceTrigger = false;
        return true;
    }
    protected net.minecraft.world.phys.Vec3 getPosition() { return m_7037_(); }
    protected net.minecraft.world.phys.Vec3 m_7037_() {
        var r = mob.getRandom();
        // Takes any x/z offset up to 10 at the mob's height, unchecked; Minecraft picks a pathable
        // spot through DefaultRandomPos.
        return new net.minecraft.world.phys.Vec3(mob.getX() + r.nextInt(21) - 10, mob.getY(), mob.getZ() + r.nextInt(21) - 10);
    }
    @Override public boolean m_8045_() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }
    @Override public void m_8056_() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }
    @Override public void m_8041_() { mob.getNavigation().stop(); }
    public void trigger() { forceTrigger = true; }
}
