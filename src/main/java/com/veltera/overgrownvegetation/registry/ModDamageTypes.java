package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage types used by the mod — spore infection, the falcimnes attacks and the
 * acumnes spine — with factories for their damage sources.
 */
public final class ModDamageTypes {
    /**
     * Holds only keys and factories, so it is never instantiated.
     */
    private ModDamageTypes() {}

    /** Damage from spore infection. */
    public static final ResourceKey<DamageType> SPORE_INFECTION = ResourceKey.m_135785_(
        Registries.f_268580_, com.veltera.overgrownvegetation.OvergrownVegetation.id("spore_infection"));

    /** The spore-infection damage source, with no attacking entity. */
    public static DamageSource sporeInfection(ServerLevel level) {
        // The source carries no entity, so spore damage has no attacker to credit. SPORE_INFECTION
        // must be present in the level's damage-type registry for the lookup to succeed.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(SPORE_INFECTION));
    }

    // === FALCIMNES ===

    /** Falcimnes bite. */
    public static final ResourceKey<DamageType> FALCIMNES_BITE = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("falcimnes_bite"));

    /** Falcimnes execution. */
    public static final ResourceKey<DamageType> FALCIMNES_EXECUTION = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("falcimnes_execution"));

    /** Falcimnes wave. */
    public static final ResourceKey<DamageType> FALCIMNES_WAVE = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("falcimnes_wave"));

    /** Falcimnes rift. */
    public static final ResourceKey<DamageType> FALCIMNES_RIFT = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("falcimnes_rift"));

    /**
     * direct is the entity that lands the hit. owner is the entity credited with it and may be
     * null, leaving the damage without a causing entity.
     */
    public static DamageSource falcimnesWave(ServerLevel level,
                                             net.minecraft.world.entity.Entity direct,
                                             @Nullable net.minecraft.world.entity.Entity owner) {
        // The lookup runs on every call against this level's registries, and nothing is cached.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(FALCIMNES_WAVE), direct, owner);
    }

    /**
     * Same direct/owner rules as falcimnesWave, but using the rift damage type.
     */
    public static DamageSource falcimnesRift(ServerLevel level,
                                             net.minecraft.world.entity.Entity direct,
                                             @Nullable net.minecraft.world.entity.Entity owner) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(FALCIMNES_RIFT), direct, owner);
    }

    /** A damage source of the given type whose direct and causing entity are both {@code owner}. */
    public static DamageSource falcimnes(ServerLevel level, ResourceKey<DamageType> type,
                                         net.minecraft.world.entity.Entity owner) {
        // type may be any damage-type key, not only the FALCIMNES_ constants. It must exist in the
        // level's registry, or the lookup fails.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(type), owner);
    }

    /** Acumnes spine hit. */
    public static final ResourceKey<DamageType> ACUMNES_SPINE = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("acumnes_spine"));

    /**
     * Same direct/owner rules as the falcimnes factories. owner may be null when the spine has no
     * living source.
     */
    public static DamageSource acumnesSpine(ServerLevel level,
                                            net.minecraft.world.entity.Entity direct,
                                            @Nullable net.minecraft.world.entity.Entity owner) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(ACUMNES_SPINE), direct, owner);
    }

}
