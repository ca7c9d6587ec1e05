// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.CombatRules (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() { }
    /** Damage left after armor: armor (weakened by high damage, helped by toughness) takes off up to 80%. */
    public static float getDamageAfterAbsorb(float damage, float armor, float toughness) {
        float t = 2.0F + toughness / 4.0F;
        float effective = Math.max(0.0F, Math.min(20.0F, Math.max(armor / 5.0F, armor - damage / t)));
        return damage * (1.0F - effective / 25.0F);
    }
    public static float m_19272_(float damage, float armor, float toughness) { return getDamageAfterAbsorb(damage, armor, toughness); }
    /** 1.21 form. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        return getDamageAfterAbsorb(damage, armor, toughness);
    }
}
