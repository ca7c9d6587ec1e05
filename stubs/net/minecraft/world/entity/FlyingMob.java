// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.FlyingMob (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
    @Override public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) { return false; }
    @Override public boolean m_6147_() { return false; }
}
