/*
 * Sword item whose attribute component adds reach and sweep bonuses on top of the normal sword
 * attributes for the main hand. The constructor adds no modifiers itself; the bonuses exist only
 * in the component that createAttributes returns.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * 巨剑：在剑的基础属性之上，为主手额外叠加攻击范围与扫击伤害比例修正。
 *
 * <p>攻击范围走 {@link Attributes#ENTITY_INTERACTION_RANGE}，加法修正 +1.0；
 * 扫击走 {@link Attributes#SWEEPING_DAMAGE_RATIO}，加法修正 +0.5。</p>
 */
public class ZweihanderItem extends SwordItem {
	/** 攻击范围加成（方块）。 */
	public static final double REACH_BONUS = 1.0;
	/** 扫击伤害比例加成。 */
	public static final double SWEEP_RATIO = 0.5;

	/**
	 * Separate ids keep the two modifiers distinct, so both can sit on the same stack side by
	 * side.
	 */
	public static final ResourceLocation REACH_ID = OvergrownVegetation.id("zweihander_reach");
	public static final ResourceLocation SWEEP_ID = OvergrownVegetation.id("zweihander_sweep");

	public ZweihanderItem(Tier tier, Item.Properties properties) {
		super(tier, properties);
	}

	public static ItemAttributeModifiers createAttributes(Tier tier, float attackDamage, float attackSpeed) {
		// Both bonuses use ADD_VALUE in MAINHAND, so they add flat amounts only while the sword is
		// held there. For example, a base interaction range of 3.0 becomes 4.0, and the sweeping
		// damage ratio gains 0.5.
		return SwordItem.createAttributes(tier, attackDamage, attackSpeed)
				.withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
						new AttributeModifier(REACH_ID, REACH_BONUS, AttributeModifier.Operation.ADD_VALUE),
						EquipmentSlotGroup.MAINHAND)
				.withModifierAdded(Attributes.SWEEPING_DAMAGE_RATIO,
						new AttributeModifier(SWEEP_ID, SWEEP_RATIO, AttributeModifier.Operation.ADD_VALUE),
						EquipmentSlotGroup.MAINHAND);
	}
}
