// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.SnowGolem (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends AbstractGolem implements net.minecraft.world.entity.monster.RangedAttackMob {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }
    @Override public void m_6504_(net.minecraft.world.entity.LivingEntity target, float power) { }
}
