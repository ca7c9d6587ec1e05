// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's class overrides isStableDestination to accept spots above non-air blocks; this stub
 * inherits it.
 */
public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new AmphibiousNodeEvaluator(false);
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    @Override protected boolean canUpdatePath() { return true; }
    @Override protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), mob.getY(0.5), mob.getZ()); }
}
