/*
 * A cartridge item whose contents live in a data component. Its tooltip shows the total against
 * the configured capacity, then one percentage line per loaded factor. appendContents is static,
 * so the same lines can be built for any CartridgeContents.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;
import com.veltera.overgrownvegetation.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 组合弹夹：内容存放在数据组件里（见 {@link CartridgeContents}）。
 */
public class CartridgeItem extends Item {
	public CartridgeItem(Properties properties) {
		super(properties);
	}

	public static CartridgeContents contents(ItemStack stack) {
		// Stacks without the component get EMPTY, so callers never receive null.
		return OvItemData.getOrDefault(stack, ModDataComponents.CARTRIDGE_FACTORS.get(), CartridgeContents.EMPTY);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
			TooltipFlag flag) {
		appendContents(contents(stack), tooltip);
		super.appendHoverText(stack, context, tooltip, flag);
	}

	/**
	 * 弹夹内容的提示行：总量行 + 每种已装因子一行的百分比。
	 */
	public static void appendContents(CartridgeContents contents, List<Component> tooltip) {
		GearTable.PoweredArmor gear = DesignData.gear().poweredArmor();
		// The current total and cartridgeCapacity from the gear table are passed as translation
		// arguments.
		tooltip.add(Component.translatable(
				"tooltip.overgrown_vegetation.cartridge.total",
				contents.total(), gear.cartridgeCapacity()).withStyle(ChatFormatting.GRAY));
		for (CartridgeFactor factor : CartridgeFactor.values()) {
			int n = contents.count(factor);
			// Factors with a zero count are skipped, and lines follow the factor declaration
			// order.
			if (n > 0) {
				tooltip.add(Component.translatable(
						"tooltip.overgrown_vegetation.cartridge.line",
						Component.translatable(factor.targetKey()),
						PoweredArmorItem.percent(n * gear.factorPerItem()))
						.withStyle(ChatFormatting.GREEN));
			}
		}
	}
}
