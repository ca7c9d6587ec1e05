// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ambient.Bat (plain host stand-in, not the real class).
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    public Bat(EntityType<? extends Bat> type, Level level) { super(type, level); }
}
