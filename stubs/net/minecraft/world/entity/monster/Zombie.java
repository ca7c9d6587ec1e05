// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zombie (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
}
