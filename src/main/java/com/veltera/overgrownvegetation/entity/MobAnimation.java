package com.veltera.overgrownvegetation.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Motion helpers for choosing animations from the limb swing amount and actual movement.
 */
public final class MobAnimation {

    /** Below this the limb swing counts as standing still. */
    private static final float WALKING = 0.015F;

    /** Limb swing per block/tick of speed; the threshold is capped at 1.0. */
    private static final float SWING_PER_BLOCK = 4.0F;

    /** True when the limb swing amount indicates walking. */
    public static boolean isWalking(AnimationState<?> state) {
        return state.getLimbSwingAmount() >= WALKING;
    }

    /** True when the limb swing amount is at least that of the given speed. */
    public static boolean isFasterThan(AnimationState<?> state, double blocksPerTick) {
        // Threshold = speed × 4, capped at 1.0. For example 0.1 blocks/tick needs a swing of 0.4,
        // and 0.3 needs 1.0 (1.2 capped).
        float threshold = (float) Math.min(blocksPerTick * SWING_PER_BLOCK, 1.0);
        return state.getLimbSwingAmount() >= threshold;
    }

    /**
     * Horizontal distance moved last tick relative to the nominal base speed times the
     * entity's movement speed, clamped to [0.3, 2.5].
     */
    public static double walkSpeedFor(LivingEntity entity, double nominalBase) {
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double perTick = Math.sqrt(dx * dx + dz * dz);
        double movement = entity.m_6134_();
        // If it moved 0.2 with base 0.1 and movement 1.0, the ratio is 2.0. Values outside 0.3–2.5
        // are clamped.
        return Mth.m_14008_(perTick / (nominalBase * movement), 0.30, 2.50);
    }

    private MobAnimation() {}
}
