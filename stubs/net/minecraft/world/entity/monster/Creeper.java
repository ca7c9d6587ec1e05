// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int d) { swellDir = d; }
}
