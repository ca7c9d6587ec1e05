/*
 * Filter item whose durability bar and tooltip are both computed by AirFilters from the data
 * stored on the stack.
 */
package com.veltera.overgrownvegetation.survival.vent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** 空気フィルター。耐久バーとツールチップで残量と洗浄回数を示す。 */
public class AirFilterItem extends Item {

	public AirFilterItem(Properties props) {
		super(props);
	}

	/** 耐久バーはフィルターの残量を表す。 */
	@Override
	public boolean m_142522_(ItemStack stack) {
		return AirFilters.barVisible(stack);
	}

	@Override
	public int m_142158_(ItemStack stack) {
		return AirFilters.barWidth(stack);
	}

	@Override
	public int m_142159_(ItemStack stack) {
		return AirFilters.barColor(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip,
			TooltipFlag flag) {
		// A clogged filter shows a red notice instead of the percentage. The wash count appears
		// only after at least one wash, and the hint line is always added last.
		if (AirFilters.clogged(stack))
			tip.add(Component.m_237115_("item.overgrown_vegetation.air_filter.clogged").m_130940_(ChatFormatting.RED));
		else
			tip.add(Component
					.m_237110_("item.overgrown_vegetation.air_filter.left", AirFilters.percentLeft(stack))
					.m_130940_(ChatFormatting.GRAY));
		if (AirFilters.washes(stack) > 0)
			tip.add(Component.m_237110_("item.overgrown_vegetation.air_filter.washed", AirFilters.washes(stack))
					.m_130940_(ChatFormatting.DARK_GRAY));
		tip.add(Component.m_237115_("item.overgrown_vegetation.air_filter.hint").m_130940_(ChatFormatting.DARK_GRAY));
	}
}
