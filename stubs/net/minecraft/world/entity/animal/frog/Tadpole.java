// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.frog.Tadpole (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.WaterAnimal;

public class Tadpole extends WaterAnimal {
    public Tadpole(EntityType<? extends Tadpole> type, Level level) { super(type, level); }
}
