/*
 * The five cartridge factors. Each links an id to a lazily looked-up factor item and a damage-type
 * tag built from that id. Lookups go from an id, an item stack or a damage source to a factor, and
 * the ids also form the translation keys.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 组合弹夹的五种因子：各有对应的因子物品与伤害类型标签。
 */
public enum CartridgeFactor {
	IMPACT("impact", () -> ModItems.FACTOR_IMPACT.get()),
	PIERCE("pierce", () -> ModItems.FACTOR_PIERCE.get()),
	BLAST("blast", () -> ModItems.FACTOR_BLAST.get()),
	TOXIN("toxin", () -> ModItems.FACTOR_TOXIN.get()),
	SPORE("spore", () -> ModItems.FACTOR_SPORE.get());

	private final String id;
	/**
	 * A supplier, so the registered item is looked up only when item() is called.
	 */
	private final Supplier<Item> item;
	private final TagKey<DamageType> tag;

	CartridgeFactor(String id, Supplier<Item> item) {
		this.id = id;
		this.item = item;
		// Built once when the enum initialises, for example IMPACT gets the damage-type tag
		// "factor/impact" in the mod namespace.
		this.tag = TagKey.create(Registries.DAMAGE_TYPE, OvergrownVegetation.id("factor/" + id));
	}

	public String id() {
		return id;
	}

	public Item item() {
		return item.get();
	}

	public TagKey<DamageType> tag() {
		return tag;
	}

	/** 伤害来源的类型属于本因子的标签。 */
	public boolean matches(DamageSource source) {
		return source.is(tag);
	}

	/** 名称用翻译 key。 */
	public String nameKey() {
		return "factor.overgrown_vegetation." + id;
	}

	/** 本因子针对目标的翻译 key（提示行用）。 */
	public String targetKey() {
		return "factor.overgrown_vegetation." + id + ".target";
	}

	/**
	 * Matches by exact id and returns null for an unknown or null id.
	 */
	public static @Nullable CartridgeFactor byId(String id) {
		for (CartridgeFactor factor : values()) {
			if (factor.id.equals(id)) {
				return factor;
			}
		}
		return null;
	}

	/**
	 * Checks factors in declaration order and returns the first whose item the stack holds, or
	 * null if none matches.
	 */
	public static @Nullable CartridgeFactor of(ItemStack stack) {
		for (CartridgeFactor factor : values()) {
			if (stack.is(factor.item())) {
				return factor;
			}
		}
		return null;
	}
}
