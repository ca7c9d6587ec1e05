// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.GroundPathNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    @Override protected boolean canUpdatePath() { return mob.onGround() || mob.isInLiquid() || mob.isPassenger(); }
    /**
     * The real class uses a surface height instead, which lifts a floating mob in water toward the
     * water's top.
     */
    @Override protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), mob.getBlockY(), mob.getZ()); }
    public void setCanOpenDoors(boolean b) { nodeEvaluator.setCanOpenDoors(b); }
    public void setCanPassDoors(boolean b) { nodeEvaluator.setCanPassDoors(b); }
}
