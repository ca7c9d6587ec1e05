// Stand-in for Forge 1.20.1's net.minecraftforge.event.ItemAttributeModifierEvent (plain host stand-in, not the real class).
package net.minecraftforge.event;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a stack's attribute modifiers for a slot are asked for; listeners may add modifiers. */
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final EquipmentSlot slotType;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotType = slotType;
        this.modifiers = HashMultimap.create(modifiers);
    }

    /** The modifiers as they stand after the listeners so far. */
    public Multimap<Attribute, AttributeModifier> getModifiers() {
        return Multimaps.unmodifiableMultimap(modifiers);
    }

    public boolean addModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.put(attribute, modifier);
    }

    public boolean removeModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.remove(attribute, modifier);
    }

    public EquipmentSlot getSlotType() {
        return slotType;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
