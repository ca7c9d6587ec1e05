/*
 * Static helpers that derive filter state from stack data: the amount used, the wash count and the
 * grade. Capacity comes from design data as the base capacity times the grade multiplier times a
 * wear factor. Remaining amount and fraction are derived from capacity and drive the bar, the
 * colour and the percentage. absorb records usage, while copyState and asFilterItem carry used,
 * washes and grade between stacks.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.VentSpec;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModExpedition;
import com.veltera.overgrownvegetation.registry.ModVent;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** 空気フィルターの状態（使用量・洗浄回数・等級）を扱う補助。 */
public final class AirFilters {

	private AirFilters() {
	}

	private static VentSpec spec() {
		return DesignData.sporeField().vent();
	}

	public static double baseCapacity() {
		return DesignData.sporeField().maskCapacity();
	}

	/** 空気フィルター（標準・上位）か。 */
	public static boolean isFilter(ItemStack stack) {
		return stack.m_150930_(ModVent.AIR_FILTER.get()) || stack.m_150930_(ModExpedition.MYCELIAL_FILTER.get());
	}

	/** 等級（0=標準 1=上位）。 */
	public static int grade(ItemStack stack) {
		// Filter items take their grade from the item type; only other stacks read the stored
		// grade component, which copyState writes.
		if (stack.m_150930_(ModExpedition.MYCELIAL_FILTER.get())) return 1;
		if (stack.m_150930_(ModVent.AIR_FILTER.get())) return 0;
		return OvItemData.getOrDefault(stack, ModExpedition.FILTER_GRADE, 0);
	}

	/** 等級に応じた容量倍率。 */
	public static double gradeMultiplier(int grade) {
		return grade >= 1 ? DesignData.sporeField().expedition().superiorFilterCapacity() : 1.0;
	}

	/** 吸収済みの量。 */
	public static int used(ItemStack stack) {
		return OvItemData.getOrDefault(stack, ModDataComponents.MASK_FILTER_USED, 0);
	}

	/** これまでの洗浄回数。 */
	public static int washes(ItemStack stack) {
		return OvItemData.getOrDefault(stack, ModVent.FILTER_WASHES, 0);
	}

	/** 残り洗浄回数。 */
	public static int washesLeft(ItemStack stack) {
		return Math.max(0, spec().filterWashesMax() - washes(stack));
	}

	/** 基本容量に等級倍率を掛け、洗浄回数に応じて割り引いた容量。 */
	public static double capacity(ItemStack stack) {
		// With base 100, grade 0, wear 0.1 and 3 washes, this gives 100 × 1 × 0.7 = 70. The wear
		// factor is clamped at 0, so capacity never goes negative.
		return baseCapacity() * gradeMultiplier(grade(stack)) * Math.max(0.0, 1.0 - washes(stack) * spec().filterWashWear());
	}

	/** 残り吸収可能量。 */
	public static double remaining(ItemStack stack) {
		return Math.max(0.0, capacity(stack) - used(stack));
	}

	/** 残量 0..1。 */
	public static double fraction(ItemStack stack) {
		double c = capacity(stack);
		// A fully worn filter has zero capacity and reports as empty instead of dividing by zero.
		return c <= 0 ? 0.0 : remaining(stack) / c;
	}

	/** もう吸えない（目詰まり）か。 */
	public static boolean clogged(ItemStack stack) {
		return remaining(stack) <= 0.0;
	}

	/** {@code whole} 分を吸収させる。使用量は容量（切り上げ）で頭打ち。 */
	public static void absorb(ItemStack stack, int whole) {
		if (whole <= 0) return;
		// Rounding capacity up lets usage reach it: a capacity of 70.4 caps used at 71, remaining
		// clamps to 0, and the filter reads as clogged.
		int cap = (int) Math.ceil(capacity(stack));
		OvItemData.set(stack, ModDataComponents.MASK_FILTER_USED, Math.min(cap, used(stack) + whole));
	}

	/** 使用量と洗浄回数を写す。等級はフィルター以外の {@code target} にだけ残す。 */
	public static void copyState(ItemStack stack, ItemStack target) {
		int used = used(stack), washes = washes(stack);
		// Zero values remove the component rather than storing 0; reads then fall back to the
		// default of 0, so the result is the same.
		if (used > 0) OvItemData.set(target, ModDataComponents.MASK_FILTER_USED, used);
		else OvItemData.remove(target, ModDataComponents.MASK_FILTER_USED);
		if (washes > 0) OvItemData.set(target, ModVent.FILTER_WASHES, washes);
		else OvItemData.remove(target, ModVent.FILTER_WASHES);
		// Grade is written only to non-filter targets, because filter items carry their grade in
		// their item type.
		if (!isFilter(target)) {
			int grade = grade(stack);
			if (grade > 0) OvItemData.set(target, ModExpedition.FILTER_GRADE, grade);
			else OvItemData.remove(target, ModExpedition.FILTER_GRADE);
		}
	}

	/** 等級に応じたフィルターアイテムを作り、状態を写す。 */
	public static ItemStack asFilterItem(ItemStack stack) {
		ItemStack out = new ItemStack(grade(stack) >= 1 ? ModExpedition.MYCELIAL_FILTER.get() : ModVent.AIR_FILTER.get());
		copyState(stack, out);
		return out;
	}

	/* === 耐久バー === */

	/** 使用済みか洗浄済みならバーを見せる。 */
	public static boolean barVisible(ItemStack stack) {
		return used(stack) > 0 || washes(stack) > 0;
	}

	/** 残量に比例した幅（0〜13）。 */
	public static int barWidth(ItemStack stack) {
		// A fraction of 0.5 gives round(6.5) = 7.
		return Math.round(13.0F * (float) fraction(stack));
	}

	/** 満タンで緑、使い切りで赤。 */
	public static int barColor(ItemStack stack) {
		// The first argument is the fraction divided by three, so a full filter passes 1/3 and an
		// empty one passes 0.
		return Mth.m_14169_((float) fraction(stack) / 3.0F, 1.0F, 1.0F);
	}

	/** 残量 %（切り上げ）。 */
	public static int percentLeft(ItemStack stack) {
		// Rounding up keeps a tiny remainder visible: a fraction of 0.001 shows as 1.
		return (int) Math.ceil(fraction(stack) * 100.0);
	}

}
