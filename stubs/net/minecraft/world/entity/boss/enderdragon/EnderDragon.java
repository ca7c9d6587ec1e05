// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.enderdragon.EnderDragon (plain host stand-in, not the real class).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public class EnderDragon extends Mob implements Enemy {
    public int f_31084_;
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }
}
