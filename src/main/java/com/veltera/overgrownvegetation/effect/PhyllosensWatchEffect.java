package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.registry.ModPhyllosens;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * "Under Phyllosen's Watch" — a 1200t (60 s) marker effect without particles.
 * It does nothing on its own ticks; its presence is what matters.
 */
public class PhyllosensWatchEffect extends MobEffect {

    public PhyllosensWatchEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /** Duration of the mark in ticks. */
    public static final int TICKS = 1200; // 60 s

    @Override
    public boolean m_6584_(int tick, int amp) {
        // Never asks for per-tick work, which fits its role as a pure marker.
        return false;
    }

    /**
     * Mark a mob with this effect, refreshing it only if it is missing or
     * has run down by more than one second.
     */
    public static void mark(LivingEntity entity) {
        MobEffectInstance prior = entity.m_21124_(ModPhyllosens.PHYLLOSENS_WATCH.get());
        // A fresh mark is kept, so repeated marking doesn't re-add the effect every tick. With
        // 1200 ticks, a mark at 1185 remaining is kept and one at 1179 is renewed.
        if (prior == null || prior.m_19557_() < TICKS - 20) {
            // Amplifier 0, ambient, no particles, icon shown.
            entity.m_7292_(new MobEffectInstance(
                    ModPhyllosens.PHYLLOSENS_WATCH.get(),
                    TICKS, 0, true, false, true));
        }
    }
}
