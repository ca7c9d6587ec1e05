package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.effect.SporeInfectionMobEffect;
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
     * Public because ModPhyllosens also registers its watch effect into it. The single
     * register(bus) call therefore covers both classes' effects.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.f_256929_, "overgrown_vegetation");

    public static final int SPORE_INFECTION_COLOR = 0x6C4A82;

    public static final DeferredHolder<MobEffect, SporeInfectionMobEffect> SPORE_INFECTION =
            MOB_EFFECTS.register("spore_infection", () -> new SporeInfectionMobEffect(MobEffectCategory.HARMFUL, SPORE_INFECTION_COLOR));

    // Pinned: movement speed and jump strength are multiplied down to nothing.
    public static final DeferredHolder<MobEffect, MobEffect> ACUMNES_PINNED =
            MOB_EFFECTS.register("acumnes_pinned", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB8D838) {}
                    .m_19472_(Attributes.f_22279_, OvModifiers.uuid(OvergrownVegetation.id("effect.acumnes_pinned.speed")).toString(), -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL)
                    .m_19472_(PortAttributes.JUMP_STRENGTH.get(), OvModifiers.uuid(OvergrownVegetation.id("effect.acumnes_pinned.jump")).toString(), -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));

    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }

    private ModMobEffects() {
    }
}
