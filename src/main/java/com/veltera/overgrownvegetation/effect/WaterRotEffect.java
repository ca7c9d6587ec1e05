package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Damage over time through the water rot damage type.
 *
 * <p>The tuning is read from {@link DesignData#effects()} at tick time, so changes reach
 * already-active instances. {@code invulnerableTime} is zeroed before each hit so the damage
 * lands regardless of the hurt-invulnerability window.</p>
 */
public class WaterRotEffect extends MobEffect {

    public WaterRotEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Running every tick lets the damage cadence follow the table even if it changes mid-effect.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Tick every tick; applyEffectTick throttles against the configured damage interval.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity living, int amplifier) {
        if (!(living.level() instanceof ServerLevel level)) {
            // Returning true keeps the effect active on the client; only the server deals damage.
            return true;
        }
        EffectTable.WaterRotSpec spec = DesignData.effects().waterRot();

        // Configured damage interval, floored at 1 tick.
        int cadence = Math.max(1, spec.damageIntervalTicks());
        // Timed on the entity's tickCount, not the effect's age, so the first hit can come up to
        // cadence - 1 ticks after application.
        if (living.f_19797_ % cadence != 0) {
            return true;
        }

        float perHit = (float) spec.damagePerHit();
        if (perHit <= 0.0F) {
            return true;
        }

        // Without zeroing, a hit from any source inside the hurt-invulnerability window would
        // absorb this damage.
        living.invulnerableTime = 0;
        living.hurt(ModDamageTypes.waterRot(level), perHit);
        return true;
    }
}
