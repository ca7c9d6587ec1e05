// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE)); }
}
