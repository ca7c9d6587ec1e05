// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ambient.AmbientCreature (plain host stand-in, not the real class).
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;

public abstract class AmbientCreature extends Mob {
    protected AmbientCreature(EntityType<? extends AmbientCreature> type, Level level) { super(type, level); }
}
