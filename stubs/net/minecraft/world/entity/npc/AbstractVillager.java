// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager (plain host stand-in, not the real class).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.AgeableMob;

public abstract class AbstractVillager extends AgeableMob implements Npc {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}
