/*
 * Each constant carries four biome keys (overgrowth or overgrown stage, with or without river) and
 * one tree-feature key, all built in the constructor from short names through
 * OvergrownVegetation.id. key(river, stage) maps forward to one of the four biome keys. fromBiome
 * and fromKey map back by scanning the constants with owns.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * 苔原变体:每个变体有自己的一组群系键(两个阶段 × 是否河流)和一种树特征。
 */
public enum OvergrowthVariant {

	/**
	 * JUNGLE is the only constant whose last argument is false; SWAMP and FUNGAL_SWAMP both pass
	 * true.
	 */
	JUNGLE("overgrown", "overgrowth", "overgrown_river", "overgrowth_river", "overgrown_tree", false),

	SWAMP("overgrown_swamp", "overgrowth_swamp", "overgrown_swamp_river", "overgrowth_swamp_river",
			"overgrown_tree_swamp", true),

	FUNGAL_SWAMP("overgrown_fungal_swamp", "overgrowth_fungal_swamp", "overgrown_fungal_swamp_river",
			"overgrowth_fungal_swamp_river", "overgrown_tree_fungal_swamp", true);

	/** 群系阶段 */
	public enum Stage {
		OVERGROWTH,
		OVERGROWN
	}

	/**
	 * Set once in the constructor, in the same order as its first four string arguments.
	 */
	private final ResourceKey<Biome> overgrown, overgrowth, overgrownRiver, overgrowthRiver;
	private final ResourceKey<ConfiguredFeature<?, ?>> treeFeature;
	private final boolean swamp;

	OvergrowthVariant(String overgrown, String overgrowth, String overgrownRiver, String overgrowthRiver,
			String treeFeature, boolean swamp) {
		this.overgrown = biomeKey(overgrown);
		this.overgrowth = biomeKey(overgrowth);
		this.overgrownRiver = biomeKey(overgrownRiver);
		this.overgrowthRiver = biomeKey(overgrowthRiver);
		// Built against a different registry than the biome keys, so the same id helper yields a
		// feature key here.
		this.treeFeature = ResourceKey.m_135785_(Registries.f_256911_, OvergrownVegetation.id(treeFeature));
		this.swamp = swamp;
	}

	private static ResourceKey<Biome> biomeKey(String name) {
		return ResourceKey.m_135785_(Registries.f_256952_, OvergrownVegetation.id(name));
	}

	public ResourceKey<Biome> overgrown() {
		return overgrown;
	}

	public ResourceKey<Biome> overgrowth() {
		return overgrowth;
	}

	public ResourceKey<Biome> overgrownRiver() {
		return overgrownRiver;
	}

	public ResourceKey<Biome> overgrowthRiver() {
		return overgrowthRiver;
	}

	/** 按河流与阶段取变体群系键 */
	public ResourceKey<Biome> key(boolean river, Stage stage) {
		// For example, SWAMP.key(true, Stage.OVERGROWTH) returns the key made from
		// "overgrowth_swamp_river".
		return switch (stage) {
			case OVERGROWTH -> river ? overgrowthRiver : overgrowth;
			case OVERGROWN -> river ? overgrownRiver : overgrown;
		};
	}

	/** 此变体所用的树特征 */
	public ResourceKey<ConfiguredFeature<?, ?>> treeFeature() {
		return treeFeature;
	}

	public boolean isSwamp() {
		return swamp;
	}

	public boolean owns(ResourceKey<Biome> biome) {
		// Compares with ==, so a match needs the very same key object as the one stored here.
		return biome == overgrown || biome == overgrowth || biome == overgrownRiver || biome == overgrowthRiver;
	}

	/** 这个群系属于哪个变体;不是变体群系则为空 */
	@Nullable
	public static OvergrowthVariant fromBiome(Holder<Biome> biome) {
		// The key arrives as an Optional; a holder with no key becomes null and returns null
		// without scanning.
		ResourceKey<Biome> key = biome.m_203543_().orElse(null);
		if (key == null)
			return null;
		return fromKey(key);
	}

	@Nullable
	public static OvergrowthVariant fromKey(ResourceKey<Biome> key) {
		// Scans in declaration order. All twelve biome names are distinct, so at most one variant
		// can own a key.
		for (OvergrowthVariant variant : values())
			if (variant.owns(key))
				return variant;
		return null;
	}
}
