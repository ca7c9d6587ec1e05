// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new FlyNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    /**
     * The real class also allows updating while a floating mob is in liquid, even as a passenger.
     */
    @Override protected boolean canUpdatePath() { return !mob.isPassenger(); }
    @Override protected Vec3 getTempMobPos() { return mob.position(); }
    public void setCanOpenDoors(boolean b) { nodeEvaluator.setCanOpenDoors(b); }
    public void setCanPassDoors(boolean b) { nodeEvaluator.setCanPassDoors(b); }
}
