/*
 * Registers ten particle types into one deferred register that register(bus) attaches to a bus.
 * Each is a SimpleParticleType, which carries no data beyond the type itself, so spawning code
 * passes only the holder's value. Holders resolve only after the bus has run registration.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.eventbus.api.IEventBus;

// Custom particle types (simple, sprite-driven).
public final class ModParticles {
    /**
     * Every entry below is added to this register when the class is initialized.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.f_256890_, "overgrown_vegetation");

    /**
     * The false passed to each SimpleParticleType is its override-limiter flag, left off for every
     * type in this class.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPORE_JET =
            PARTICLE_TYPES.register("spore_jet", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPORE_BURST_CLOUD =
            PARTICLE_TYPES.register("spore_burst_cloud", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUD_CLOUD =
            PARTICLE_TYPES.register("mud_cloud", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WATER_FLEA =
            PARTICLE_TYPES.register("water_flea", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SINKING_LEAF =
            PARTICLE_TYPES.register("sinking_leaf", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPORE_FLUFF =
            PARTICLE_TYPES.register("spore_fluff", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLOATING_LEAF =
            PARTICLE_TYPES.register("floating_leaf", () -> new SimpleParticleType(false));

    /**
     * Must be attached to the mod bus, or none of the types above exist at runtime.
     */
    // Spore motes of the overgrown mobs: FINE_SPORE for dense drifts, OVERGROWN_SPORE(_SHORT) for
    // clouds and short-lived puffs.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FINE_SPORE =
            PARTICLE_TYPES.register("fine_spore", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> OVERGROWN_SPORE =
            PARTICLE_TYPES.register("overgrown_spore", () -> new SimpleParticleType(false));

    /**
     * This is a separate type from OVERGROWN_SPORE, registered under its own id, so each can be
     * given its own client-side provider.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> OVERGROWN_SPORE_SHORT =
            PARTICLE_TYPES.register("overgrown_spore_short", () -> new SimpleParticleType(false));

    /**
     * This is the single point where the ten types are tied to the bus.
     */
    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }

    /**
     * The class is never instantiated; all of its members are static.
     */
    private ModParticles() {
    }
}
