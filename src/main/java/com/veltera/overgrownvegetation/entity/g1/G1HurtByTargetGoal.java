/*
 * Narrows the parent's retaliation goal: it may start only when m_21188_ returns a non-null entity
 * that G1TargetGoal.isPrey accepts for this mob, and the parent's own check passes.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/**
 * Retaliates only against attackers that the parasite counts as prey.
 */
public class G1HurtByTargetGoal extends HurtByTargetGoal {
    public G1HurtByTargetGoal(AbstractParasitizedMonster mob) {
        super(mob);
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        // Testing for null first keeps isPrey from seeing a null attacker. The prey filter
        // short-circuits before the parent's check runs.
        return attacker != null
                && G1TargetGoal.isPrey(f_26135_, attacker)
                && super.m_8036_();
    }
}
