// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.AgeableMob;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
}
