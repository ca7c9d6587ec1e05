package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;
import com.veltera.overgrownvegetation.entity.VoramnesEntity;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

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

    // === AUTOCANNON ===

    /** Gun turret autocannon round. */
    public static final ResourceKey<DamageType> AUTOCANNON = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("autocannon"));

    /**
     * An autocannon hit that remembers where it was fired from. The round is not an entity, so
     * origin() is the only way a target can tell the direction of the shot.
     */
    public static class AutocannonShot extends DamageSource {
        private final Vec3 origin;

        public AutocannonShot(Holder<DamageType> type, Vec3 origin) {
            super(type, origin);
            this.origin = origin;
        }

        public Vec3 origin() {
            return this.origin;
        }
    }

    /** An autocannon hit with no known firing point. */
    public static DamageSource autocannon(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(AUTOCANNON));
    }

    /** An autocannon hit fired from {@code origin} (the turret's trunnion). */
    public static DamageSource autocannon(ServerLevel level, Vec3 origin) {
        return new AutocannonShot(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(AUTOCANNON), origin);
    }

    // === PHYLLOSENS / VELOPHYLL / VORAMNES ===

    /** Phyllosens beam. */
    public static final ResourceKey<DamageType> PHYLLOSENS_BEAM = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("phyllosens_beam"));

    /** The beam's source: the phyllosens is both the direct and the causing entity. */
    public static DamageSource phyllosensBeam(ServerLevel level, PhyllosensEntity phyllosens) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(PHYLLOSENS_BEAM), phyllosens);
    }

    /** Velophyll spore bomb blast. */
    public static final ResourceKey<DamageType> VELOPHYLL_BOMB = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("velophyll_bomb"));

    /** A spore bomb shot down in the air. */
    public static final ResourceKey<DamageType> SPORE_BOMB_SHOT = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("spore_bomb_shot"));

    /** Same direct/owner rules as the falcimnes factories: the bomb hits, the owner is credited. */
    public static DamageSource velophyllBomb(ServerLevel level,
                                             net.minecraft.world.entity.Entity bomb,
                                             @Nullable net.minecraft.world.entity.Entity owner) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(VELOPHYLL_BOMB), bomb, owner);
    }

    public static DamageSource sporeBombShot(ServerLevel level,
                                             net.minecraft.world.entity.Entity bomb,
                                             @Nullable net.minecraft.world.entity.Entity owner) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(SPORE_BOMB_SHOT), bomb, owner);
    }

    /** Voramnes digesting swallowed prey. */
    public static final ResourceKey<DamageType> VORAMNES_DIGEST = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("voramnes_digest"));

    public static DamageSource voramnesDigest(ServerLevel level, VoramnesEntity voramnes) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(VORAMNES_DIGEST), voramnes);
    }

    // === SIEGE ===

    /** Siege cannon shell. */
    public static final ResourceKey<DamageType> SIEGE_SHELL = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("siege_shell"));

    /** Siege spore bomb. */
    public static final ResourceKey<DamageType> SIEGE_BOMB = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("siege_bomb"));

    /** Siege boss beam. */
    public static final ResourceKey<DamageType> SIEGE_BEAM = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("siege_beam"));

    /** The siege sources carry no entity: shells, bombs and beams are tracked without one. */
    public static DamageSource siegeShell(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(SIEGE_SHELL));
    }

    public static DamageSource siegeBomb(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(SIEGE_BOMB));
    }

    public static DamageSource siegeBeam(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(SIEGE_BEAM));
    }

    // === WATER ROT ===

    /** Water rot (WaterRotEffect). */
    public static final ResourceKey<DamageType> WATER_ROT = ResourceKey.m_135785_(
        Registries.f_268580_, OvergrownVegetation.id("water_rot"));

    public static DamageSource waterRot(ServerLevel level) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
            .m_246971_(WATER_ROT));
    }

}
