/*
 * Registers the mod's sound events on one DeferredRegister and exposes each one as a static holder
 * for other code to play. Every entry goes through one of two private helpers: register(id) for an
 * ordinary event, or registerFixedRange for an event built with a given range. Both helpers use
 * the id string as the registry name and as the sound's location. The public register(IEventBus)
 * is the separate step that attaches the register to the mod bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The mod's {@link SoundEvent} registry.
 */
public final class ModSounds {
    /**
     * This field must stay above every holder. Static fields initialize in textual order, so a
     * register call placed before it would run against a null SOUND_EVENTS and class loading would
     * fail.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.f_256840_, "overgrown_vegetation");

    /**
     * Earthquake fissure cue, registered with a fixed audible range of 1024
     * so it carries much further than a regular sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> EARTHQUAKE_FISSURE = registerFixedRange("earthquake.fissure", 1024.0f);

    // ── Falcimnes ───────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_IDLE = register("entity.falcimnes.idle");
    /**
     * In every group the dotted id, such as entity.falcimnes.hurt, is both the registry path and
     * the sound location. Renaming the string therefore changes the registered sound, not just the
     * Java name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_HURT = register("entity.falcimnes.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_DEATH = register("entity.falcimnes.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_ROAR = register("entity.falcimnes.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_SLASH = register("entity.falcimnes.slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_BITE = register("entity.falcimnes.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_GROWL = register("entity.falcimnes.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_SCREECH = register("entity.falcimnes.screech");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_WAVE = register("entity.falcimnes.wave");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_RIFT_STAB = register("entity.falcimnes.rift_stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALCIMNES_RIFT_RUMBLE = register("entity.falcimnes.rift_rumble");

    // ── G1 / infection ──────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_SAC_SWELL = register("entity.g1.sac_swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_SAC_LUMP_HIT = register("entity.g1.sac_lump_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_SAC_BURST = register("entity.g1.sac_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_VINE_LASH = register("entity.g1.vine_lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_ROOT_BREAK = register("entity.g1.root_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_PLANT_EMERGE = register("entity.g1.plant_emerge");
    /**
     * This is its own registry entry with its own id, resolved and played independently of
     * G1_PLANT_EMERGE.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_PLANT_EMERGE_SHORT = register("entity.g1.plant_emerge_short");
    /**
     * INFECT_TEAR sits among the G1 sounds, but its id uses the entity.infect prefix, so its path
     * is not under entity.g1.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> INFECT_TEAR = register("entity.infect.tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_PLANT_WITHER = register("entity.g1.plant_wither");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_EVOLVE_OMEN = register("entity.g1.evolve_omen");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_EVOLVE_BURST = register("entity.g1.evolve_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_SAC_OPEN = register("entity.g1.sac_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> G1_LATCH_BITE = register("entity.g1.latch_bite");

    // ── Other mobs ──────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> ROOT_GUARDIAN_STRIKE = register("entity.root_guardian.strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROOT_GUARDIAN_STEP = register("entity.root_guardian.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> NURSERY_SPROUT = register("entity.nursery.sprout");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARBORA_IDLE = register("entity.arbora.idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARBORA_HURT = register("entity.arbora.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARBORA_DEATH = register("entity.arbora.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIVE_NODE_PULSE = register("entity.hive_node.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIVE_NODE_HURT = register("entity.hive_node.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIVE_NODE_DEATH = register("entity.hive_node.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIGHT_FERN_HURT = register("entity.blight_fern.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLIGHT_FERN_DEATH = register("entity.blight_fern.death");

    // ── Scutimnes ───────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_IDLE = register("entity.scutimnes.idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_HURT = register("entity.scutimnes.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_DEATH = register("entity.scutimnes.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_ROAR = register("entity.scutimnes.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_GROWL = register("entity.scutimnes.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_BASH = register("entity.scutimnes.bash");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_SLAM = register("entity.scutimnes.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_TAIL = register("entity.scutimnes.tail");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_GUARD = register("entity.scutimnes.guard");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCUTIMNES_SHIELD = register("entity.scutimnes.shield");
    /**
     * SHIELD_PARRY is grouped with Scutimnes, but its id begins with item rather than entity. It
     * is still registered through the same register helper as its own event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_PARRY = register("item.shield.parry");

    // ── Phalangiotarbus ─────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> PHALANGIOTARBUS_IDLE = register("entity.phalangiotarbus.idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHALANGIOTARBUS_STEP = register("entity.phalangiotarbus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHALANGIOTARBUS_POUNCE = register("entity.phalangiotarbus.pounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> PHALANGIOTARBUS_LATCH = register("entity.phalangiotarbus.latch");

    /**
     * This shares its name with the public register(IEventBus) and is told apart only by the
     * argument type. It returns the holder given back by SOUND_EVENTS, and that holder is what
     * each field keeps.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String id) {
        // The lambda defers creating the SoundEvent until the register invokes it. It builds the
        // sound from OvergrownVegetation.id(id) and passes no range, unlike registerFixedRange.
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262824_(OvergrownVegetation.id(id)));
    }

    /**
     * Only EARTHQUAKE_FISSURE uses this helper. The range parameter is captured by the lambda, so
     * the value passed there is the one used when the supplier later runs.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerFixedRange(String id, float range) {
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262856_(OvergrownVegetation.id(id), range));
    }

    /**
     * Attaches the sound register to the given mod event bus.
     */
    public static void register(IEventBus modBus) {
        // Loading this class only creates the holders. This call hands SOUND_EVENTS to the given
        // mod bus so that the suppliers above get registered.
        SOUND_EVENTS.register(modBus);
    }

    /**
     * Utility class — not instantiable.
     */
    private ModSounds() {}
}
