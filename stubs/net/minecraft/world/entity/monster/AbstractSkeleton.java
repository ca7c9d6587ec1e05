// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.AbstractSkeleton (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }
}
