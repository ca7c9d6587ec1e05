package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Clinging Spores: slowness and a little weakness, carried entirely by attribute modifiers.
 */
public class ClingingSporesEffect extends MobEffect {

    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed, so a speed of 0.1 becomes 0.1 × (1 − 0.15) =
     * 0.085.
     */
    private static final double SLOWNESS = -0.15;   // -15% movement speed (ADD_MULTIPLIED_TOTAL)
    /**
     * ADD_VALUE subtracts a flat 4 from attack damage before any multipliers apply.
     */
    private static final double WEAKNESS = -4.0;    // -4 attack damage (ADD_VALUE)

    public ClingingSporesEffect(MobEffectCategory category, int color) {
        super(category, color);
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
                OvergrownVegetation.id("effect.clinging_spores.slowness"),
                SLOWNESS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE,
                OvergrownVegetation.id("effect.clinging_spores.weakness"),
                WEAKNESS, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * With this always false, applyEffectTick never runs. The effect works only through the
     * modifiers added in the constructor.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) {
        return false;   // nothing to apply per tick — the slowness/weakness attribute modifiers carry it
    }
}
