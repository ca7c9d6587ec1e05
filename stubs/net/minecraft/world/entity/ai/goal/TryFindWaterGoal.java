// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.TryFindWaterGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

/** When on land, walks to water within ten blocks. */
public class TryFindWaterGoal extends Goal {
    private final PathfinderMob mob;
    public TryFindWaterGoal(PathfinderMob mob) { this.mob = mob; }
    @Override public boolean m_8036_() { return mob.onGround() && !mob.level().getFluidState(mob.blockPosition()).is(net.minecraft.tags.FluidTags.WATER); }
    @Override public void m_8056_() {
        net.minecraft.core.BlockPos origin = mob.blockPosition();
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(origin.offset(-10, -2, -10), origin.offset(10, 2, 10))) {
            if (mob.level().getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)) {
                mob.getMoveControl().setWantedPosition(p.getX(), p.getY(), p.getZ(), 1.0);
                break;
            }
        }
    }
}
