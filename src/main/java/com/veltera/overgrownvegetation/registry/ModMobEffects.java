/*
 * Registers the mod's status effects into one deferred register. Some use dedicated effect
 * classes, and others are bare anonymous MobEffect subclasses carrying only a category and a
 * colour. ACUMNES_PINNED adds two MULTIPLY_TOTAL modifiers of -1.0, which scale the final value by
 * (1 − 1); a movement speed of 0.1 becomes 0.1 × 0 = 0. Each of its modifier UUIDs is derived from
 * its own resource id through OvModifiers.uuid, so speed and jump use different UUIDs. Other
 * classes, such as ModPhyllosens, also add to MOB_EFFECTS.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.effect.ClingingSporesEffect;
import com.veltera.overgrownvegetation.effect.SporeInfectionMobEffect;
import com.veltera.overgrownvegetation.effect.WaterRotEffect;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.IEventBus;

// Mob effects.
public final class ModMobEffects {
    /**
     * Shared with other registry classes, whose additions must be made before this register
     * creates its entries.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.f_256929_, "overgrown_vegetation");

    /**
     * Passed to SporeInfectionMobEffect as its colour; being public and static, it can be read
     * elsewhere.
     */
    public static final int SPORE_INFECTION_COLOR = 0x6C4A82;

    public static final DeferredHolder<MobEffect, SporeInfectionMobEffect> SPORE_INFECTION =
            MOB_EFFECTS.register("spore_infection", () -> new SporeInfectionMobEffect(MobEffectCategory.HARMFUL, SPORE_INFECTION_COLOR));

    // Pinned: movement speed and jump strength are multiplied down to nothing.
    public static final DeferredHolder<MobEffect, MobEffect> ACUMNES_PINNED =
            MOB_EFFECTS.register("acumnes_pinned", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB8D838) {}
                    .m_19472_(Attributes.f_22279_, OvModifiers.uuid(OvergrownVegetation.id("effect.acumnes_pinned.speed")).toString(), -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL)
                    .m_19472_(PortAttributes.JUMP_STRENGTH.get(), OvModifiers.uuid(OvergrownVegetation.id("effect.acumnes_pinned.jump")).toString(), -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));

    // Sporophyll aura: CLINGING_SPORES is the victims' debuff, SPOROPHYLL_SPORES the allies' marker.
    public static final DeferredHolder<MobEffect, ClingingSporesEffect> CLINGING_SPORES =
            MOB_EFFECTS.register("clinging_spores", () -> new ClingingSporesEffect(MobEffectCategory.HARMFUL, 0x7A8A3A));
    /**
     * The empty {} makes an anonymous subclass, which lets this class reach MobEffect's protected
     * constructor without a named effect class.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SPOROPHYLL_SPORES =
            MOB_EFFECTS.register("sporophyll_spores", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x9CB83A) {});

    // Fruit effects (FruitEffects): the scent makes the eater easier to sense (SporeInfectionDetection).
    public static final DeferredHolder<MobEffect, MobEffect> SAVORY_SCENT =
            MOB_EFFECTS.register("savory_scent", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xE0A040) {});
    public static final DeferredHolder<MobEffect, MobEffect> WELL_FED =
            MOB_EFFECTS.register("well_fed", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xD8A45A) {});

    /**
     * WaterRotEffect is a dedicated class, so its behaviour is defined there rather than by
     * modifiers here.
     */
    public static final DeferredHolder<MobEffect, WaterRotEffect> WATER_ROT =
            MOB_EFFECTS.register("water_rot", () -> new WaterRotEffect(MobEffectCategory.HARMFUL, 0x3A5A4A));

    // Marker on mobs a phyllosens guides (PhyllosensInfluence).
    public static final DeferredHolder<MobEffect, MobEffect> PHYLLOSENS_GUIDANCE =
            MOB_EFFECTS.register("phyllosens_guidance", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xACE300) {});

    /**
     * Attaching the bus makes it create every effect added to MOB_EFFECTS, including those
     * registered from other classes.
     */
    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }

    private ModMobEffects() {
    }
}
