// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.Horse (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }
}
