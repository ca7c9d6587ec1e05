// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/** Navigation for a mob that only swims: it paths while in water and ends its paths in water. */
public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) { super(mob, level); }

    @Override protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new AmphibiousNodeEvaluator(false);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }
    @Override protected boolean canUpdatePath() { return mob.isInWater(); }
    @Override protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), mob.getY(0.5), mob.getZ()); }
    @Override public boolean isStableDestination(BlockPos pos) { return level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER); }
}
