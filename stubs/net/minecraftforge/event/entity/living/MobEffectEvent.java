// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.MobEffectEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Asked whether an effect may be applied: DENY refuses, ALLOW forces, DEFAULT leaves it to the game. */
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }

    public static class Added extends MobEffectEvent {
        public Added(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }

    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
