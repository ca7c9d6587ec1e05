// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.EntityAttributeModificationEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus after creation; adds attributes to the builders of existing entity types. */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders;
    private final Map<EntityType<?>, Set<Attribute>> added = new HashMap<>();

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders) {
        this.builders = builders;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        AttributeSupplier.Builder b = builders.get(entityType);
        if (b == null) throw new IllegalStateException("No attributes for " + entityType);
        b.m_22268_(attribute, value);
        added.computeIfAbsent(entityType, t -> new HashSet<>()).add(attribute);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        AttributeSupplier.Builder b = builders.get(entityType);
        if (b == null) throw new IllegalStateException("No attributes for " + entityType);
        b.m_22266_(attribute);
        added.computeIfAbsent(entityType, t -> new HashSet<>()).add(attribute);
    }

    /** Whether the attribute was added to the type through this event. */
    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        // Only attributes added through this event count here; Forge's has also answers true when
        // the type's default attribute supplier already holds the attribute.
        return added.getOrDefault(entityType, Set.of()).contains(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return List.copyOf(builders.keySet());
    }
}
