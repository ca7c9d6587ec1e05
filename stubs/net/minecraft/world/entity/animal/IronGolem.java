// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.IronGolem (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }
}
