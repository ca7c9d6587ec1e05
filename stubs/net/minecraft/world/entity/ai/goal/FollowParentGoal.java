// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.FollowParentGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    public FollowParentGoal(Animal animal, double speed) { this.animal = animal; this.speedModifier = speed; }
}
