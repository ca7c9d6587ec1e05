package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Detection-range bonuses against a target: its spore-infection stage, plus the
 * observer-dependent extras — Group-4 mobs get the clinging-spores bonus, and any
 * grouped mob gets the savory-scent bonus.
 */
public final class SporeInfectionDetection {

    /** Infection-stage detection bonus only. */
    public static double bonusFor(LivingEntity target) {
        MobEffectInstance instance = target.getEffect(ModMobEffects.SPORE_INFECTION.get());
        if (instance == null) {
            return 0.0;
        }
        return DesignData.effects().level(instance.getAmplifier()).detectionRangeBonus();
    }

    /** The full bonus for {@code observer} sensing {@code target}. */
    public static double bonusFor(LivingEntity observer, LivingEntity target) {
        double bonus = bonusFor(target);
        MobGroup group = MobGroup.of(observer.getType());
        // Observers with no group get only the stage bonus. Only GROUP_4 gets the clinging bonus,
        // and any grouped observer gets the savory-scent bonus.
        if (group == MobGroup.GROUP_4 && target.hasEffect(ModMobEffects.CLINGING_SPORES.get())) {
            bonus += DesignData.effects().clingingDetectionBonus();
        }
        if (group != null && target.hasEffect(ModMobEffects.SAVORY_SCENT.get())) {
            bonus += DesignData.effects().glowFruitDetectionBonus();
        }
        return bonus;
    }

    /** Sum of the largest stage bonus and both extra bonuses. */
    public static double maxBonus() {
        // This adds all three bonuses regardless of observer group.
        return DesignData.effects().maxDetectionRangeBonus()
                + DesignData.effects().clingingDetectionBonus()
                + DesignData.effects().glowFruitDetectionBonus();
    }

    /**
     * Whether every configured detection bonus is non-negative (NaN counts as
     * negative). When not, {@link #searchBonus} falls back to {@link #maxBonus()}.
     */
    public static boolean bonusesNonNegative() {
        EffectTable table = DesignData.effects();
        // The comparison is written as !(x >= 0) so that NaN fails it.
        if (!(table.clingingDetectionBonus() >= 0) || !(table.glowFruitDetectionBonus() >= 0)) {
            return false;
        }
        // Levels 0 through 2 are the same range that SporeInfectionEffects.apply clamps to.
        for (int level = 0; level <= 2; level++) {
            if (!(table.level(level).detectionRangeBonus() >= 0)) { // also rejects NaN
                return false;
            }
        }
        return true;
    }

    /** Upper bound on the bonus this observer can get, for widening a search range. */
    public static double searchBonus(LivingEntity observer) {
        if (!bonusesNonNegative()) {
            return maxBonus();
        }
        EffectTable t = DesignData.effects();
        MobGroup group = MobGroup.of(observer.getType());
        // The target is unknown when the search range is sized, so this starts from the largest
        // stage bonus. With stage max 4, clinging 2 and scent 1: GROUP_4 gets 7, another group
        // gets 5, and no group gets 4.
        double bonus = t.maxDetectionRangeBonus();
        if (group == MobGroup.GROUP_4) {
            bonus += t.clingingDetectionBonus();
        }
        if (group != null) {
            bonus += t.glowFruitDetectionBonus();
        }
        return bonus;
    }

    /** Whether the target's infection level reveals it inside foliage, per the runtime effect table. */
    public static boolean isRevealedInFoliage(LivingEntity target) {
        MobEffectInstance instance = target.getEffect(ModMobEffects.SPORE_INFECTION.get());
        return instance != null
                && DesignData.effects().level(instance.getAmplifier()).revealInFoliage();
    }

    private SporeInfectionDetection() {}
}
