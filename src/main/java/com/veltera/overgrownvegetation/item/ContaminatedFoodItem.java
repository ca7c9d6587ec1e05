/*
 * A food item that is eaten normally and then, on the server, rolls a set chance to start a spore
 * infection through SporeInfectionEffects. Its tooltip shows that chance as a percentage.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 污染食物：食用效果与普通食物相同，吃完后按设定概率引发孢子感染。
 */
public class ContaminatedFoodItem extends Item {
	private final double infectChance;

	public ContaminatedFoodItem(double infectChance, Properties properties) {
		super(properties);
		this.infectChance = infectChance;
	}

	public double infectChance() {
		return infectChance;
	}

	/** 正常吃完后，在服务端再掷一次感染判定。 */
	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// The normal eating logic runs first, and its result is returned unchanged.
		ItemStack result = super.finishUsingItem(stack, level, entity);
		// The roll happens only on the server, so it is made once and not repeated on the client.
		if (!level.isClientSide()) {
			infectAfterEating(entity, infectChance, entity.getRandom());
		}
		return result;
	}

	/** 按概率感染；返回是否感染成功。 */
	public static boolean infectAfterEating(LivingEntity entity, double chance, RandomSource random) {
		// nextDouble is in [0, 1), so a chance of 0 never passes and a chance of 1 always does.
		// For example, 0.25 passes about a quarter of the time. infect is called only when the
		// roll passes, and its result becomes the return value.
		return random.nextDouble() < chance && SporeInfectionEffects.infect(entity, 0);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable(
				"tooltip.overgrown_vegetation.contaminated_food", PoweredArmorItem.percent(infectChance))
				.withStyle(ChatFormatting.DARK_GREEN));
		super.appendHoverText(stack, context, tooltip, flag);
	}
}
