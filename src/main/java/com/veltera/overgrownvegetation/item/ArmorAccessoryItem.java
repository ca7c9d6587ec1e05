/*
 * The item form of one ArmorAccessory. It exposes that accessory so ArmorAccessory.of can map a
 * stack back to it, and builds its tooltip from the accessory's placement, effect and usage lines.
 */
package com.veltera.overgrownvegetation.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 盔甲挂件物品，对应一种 {@link ArmorAccessory}。
 */
public class ArmorAccessoryItem extends Item {
	private final ArmorAccessory accessory;

	public ArmorAccessoryItem(ArmorAccessory accessory, Properties properties) {
		super(properties);
		this.accessory = accessory;
	}

	public ArmorAccessory accessory() {
		return accessory;
	}

	/** 提示行：装到哪、效果、怎么装。 */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(accessory.placement().withStyle(ChatFormatting.GRAY));
		// effect() returns a plain Component, so it is copied into a MutableComponent before
		// styling. placement() is already mutable.
		tooltip.add(accessory.effect().copy().withStyle(ChatFormatting.BLUE));
		tooltip.add(Component.translatable(
				"tooltip.overgrown_vegetation.accessory.how").withStyle(ChatFormatting.DARK_GRAY));
		super.appendHoverText(stack, context, tooltip, flag);
	}
}
