// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.frog.Frog (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.Animal;

public class Frog extends Animal {
    public Frog(EntityType<? extends Frog> type, Level level) { super(type, level); }
}
