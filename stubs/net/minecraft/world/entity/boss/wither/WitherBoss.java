// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.wither.WitherBoss (plain host stand-in, not the real class).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class WitherBoss extends Monster implements RangedAttackMob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }
    @Override public void m_6504_(net.minecraft.world.entity.LivingEntity target, float power) { }
}
