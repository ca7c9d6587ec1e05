// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.ZombieVillager (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    private int villagerConversionTime;
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }
    public boolean isConverting() { return villagerConversionTime > 0; }
}
