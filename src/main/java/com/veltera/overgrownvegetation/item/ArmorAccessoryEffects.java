/*
 * A Forge event handler that adds accessory modifiers to armor. When an ArmorItem's attribute
 * modifiers are queried, it looks up the accessory and the extension attached to the stack. Each
 * one with an attribute and a modifier is added, provided it matches the armor's part and the
 * queried slot.
 */
package com.veltera.overgrownvegetation.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.ItemAttributeModifierEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 把装备上所挂挂件的属性修饰加到该装备的部位上。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmorAccessoryEffects {
	/**
	 * Holds only static handlers and is never instantiated.
	 */
	private ArmorAccessoryEffects() {
	}

	@SubscribeEvent
	public static void onItemAttributes(ItemAttributeModifierEvent event) {
		ItemStack stack = event.getItemStack();
		if (!(stack.getItem() instanceof ArmorItem armor))
			return;
		// 两类各查一次，没装的为 null，由 add 跳过。
		add(event, armor, ArmorAccessory.attached(stack, ArmorAccessory.Kind.ACCESSORY));
		add(event, armor, ArmorAccessory.attached(stack, ArmorAccessory.Kind.EXTENSION));
	}

	private static void add(ItemAttributeModifierEvent event, ArmorItem armor, @Nullable ArmorAccessory accessory) {
		// Repeats canHold's part rule, so an id stored on the wrong part adds nothing.
		if (accessory == null || accessory.type() != armor.getType())
			return;
		Holder<Attribute> attribute = accessory.attribute();
		AttributeModifier modifier = accessory.modifier();
		if (attribute != null && modifier != null) {
			// The event is queried per slot, so adding only for the armor's own slot keeps the
			// modifier from applying in any other slot.
			if (event.getSlotType() == armor.getEquipmentSlot())
				event.addModifier(attribute.value(), modifier);
		}
	}
}
