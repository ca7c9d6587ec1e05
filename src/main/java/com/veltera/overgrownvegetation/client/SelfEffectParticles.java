package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides which effect particles around the camera entity are hidden in first person.
 */
public final class SelfEffectParticles {

    /**
     * When set, every particle is spawned.
     */
    public static boolean devShowAll;

    private SelfEffectParticles() {}

    /** Whether an effect particle on an entity should be spawned. */
    public static boolean shouldSpawn(Entity entity, ParticleOptions particle) {
        // A red of -1 marks that no colour was given, so the colour test is skipped.
        return shouldSpawn(entity, particle, -1, -1, -1);
    }

    public static boolean shouldSpawn(Entity entity, ParticleOptions particle, double r, double g, double b) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only an effect particle on the camera entity in first person can be hidden. Anything
        // else is always spawned.
        if (devShowAll || entity != minecraft.m_91288_() || !minecraft.f_91066_.m_92176_().m_90612_()
                || !isEffectParticle(particle)) {
            return true;
        }
        // Particles of this colour are always hidden from the player's own view.
        if (r >= 0 && rgb(r, g, b) == 7096962) {
            return false;
        }
        // Otherwise the particle is hidden only while the entity has spore infection.
        return !(entity instanceof LivingEntity living && living.m_21023_(ModMobEffects.SPORE_INFECTION.get()));
    }

    /**
     * Packs components in the range 0 to 1 into 0xRRGGBB. For example, rgb(1, 0.5, 0) gives
     * 0xFF8000, since 127.5 rounds up to 128.
     */
    static int rgb(double r, double g, double b) {
        return (int) Math.round(r * 255) << 16 | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
    }

    /** The two particle types mob effects emit. */
    static boolean isEffectParticle(ParticleOptions particle) {
        return particle.m_6012_() == ParticleTypes.f_123811_
                || particle.m_6012_() == ParticleTypes.f_123770_;
    }
}
