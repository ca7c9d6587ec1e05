// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomSwimmingGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speed, int interval) { super(mob, speed, interval); }
    @Override public boolean m_8036_() { return mob.isInWater() && super.m_8036_(); }
}
