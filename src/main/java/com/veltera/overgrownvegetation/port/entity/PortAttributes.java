package com.veltera.overgrownvegetation.port.entity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom attributes: registers them, adds {@link #SCALE} and {@link #JUMP_STRENGTH} onto every entity type
 * in the attribute-modification event, adds {@link #BLOCK_BREAK_SPEED} to the player and applies it to dig
 * speed. Also exposes Forge's step-height addition attribute.
 */
public final class PortAttributes {
    private PortAttributes() {}

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.f_256728_, "overgrown_vegetation");

    /**
     * Defaults to 1.0, and the ranged attribute keeps values between 0.0625 and 16.0.
     */
    public static final RegistryObject<Attribute> SCALE =
            ATTRIBUTES.register("generic.scale", () -> new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0).m_22084_(true));
    /**
     * Defaults to 0.42, with values kept between 0.0 and 32.0.
     */
    public static final RegistryObject<Attribute> JUMP_STRENGTH =
            ATTRIBUTES.register("generic.jump_strength", () -> new RangedAttribute("attribute.name.generic.jump_strength", 0.42, 0.0, 32.0).m_22084_(true));
    /** Multiplies block-break speed. */
    public static final RegistryObject<Attribute> BLOCK_BREAK_SPEED =
            ATTRIBUTES.register("player.block_break_speed", () -> new RangedAttribute("attribute.name.player.block_break_speed", 1.0, 0.0, 1024.0).m_22084_(true));

    /** Forge's step-height addition attribute. */
    public static final Supplier<Attribute> STEP_HEIGHT = ForgeMod.STEP_HEIGHT_ADDITION;

    /** Vanilla's base step height, subtracted out so a plain entity keeps 0 added (i.e. unchanged). */
    public static final double VANILLA_STEP = 0.6;

    /** The step-height addition that reproduces {@code stepHeight} on top of {@link #VANILLA_STEP}. */
    public static double stepHeightBase(final double stepHeight) {
        // For example, a wanted step of 1.0 gives an addition of 0.4. Anything below 0.6 gives a
        // negative addition.
        return stepHeight - VANILLA_STEP;
    }

    public static void init(final IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        // The modification event fires on the mod bus and the break-speed event on the Forge bus.
        // A listener on the wrong bus never fires.
        modBus.addListener(PortAttributes::addToAll);                       // broadcast onto every entity type in the event
        MinecraftForge.EVENT_BUS.addListener(PortAttributes::onBreakSpeed); // scale BLOCK_BREAK_SPEED into dig speed
    }

    /**
     * Add the custom attributes onto every entity type the event lists. The guard keeps a re-fired modify
     * idempotent.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addToAll(final EntityAttributeModificationEvent event) {
        for (EntityType type : event.getTypes()) {
            for (RegistryObject<Attribute> attr : List.of(SCALE, JUMP_STRENGTH)) {
                // The has check stops the same attribute from being added twice to a type that
                // already carries it.
                if (!event.has(type, attr.get())) event.add(type, attr.get());
            }
        }
        // Unlike the two attributes above, this one is added only to EntityType.f_20532_.
        if (!event.has(EntityType.f_20532_, BLOCK_BREAK_SPEED.get())) event.add(EntityType.f_20532_, BLOCK_BREAK_SPEED.get());
    }

    /** Scale the block-break speed by the player's {@link #BLOCK_BREAK_SPEED}. */
    private static void onBreakSpeed(final PlayerEvent.BreakSpeed event) {
        AttributeInstance instance = event.getEntity().m_21051_(BLOCK_BREAK_SPEED.get());
        // This multiplies whatever speed earlier listeners set: a value of 2.0 turns 4.0 into 8.0,
        // and the default 1.0 leaves it unchanged. Entities without the attribute are left alone.
        if (instance != null) event.setNewSpeed((float) (event.getNewSpeed() * instance.m_22135_()));
    }

    public static double value(final LivingEntity entity, final RegistryObject<Attribute> attribute, final double fallback) {
        // Returns fallback if the registry object has not resolved, if m_21204_ is null, or if the
        // entity lacks the attribute.
        if (!attribute.isPresent()) return fallback;
        AttributeInstance instance = entity.m_21204_() == null ? null : entity.m_21051_(attribute.get());
        return instance != null ? instance.m_22135_() : fallback;
    }

}
