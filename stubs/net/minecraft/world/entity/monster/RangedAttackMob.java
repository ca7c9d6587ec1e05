// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.RangedAttackMob (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void m_6504_(LivingEntity target, float power);
}
