// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.BreedGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal animal;
    private final double speedModifier;
    public BreedGoal(Animal animal, double speed) { this.animal = animal; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
}
