/*
 * Holds the burn-related registry entries. The burnt soil block and its item are references to the
 * ModPushBack entries, while the flamethrower item and its integer fuel component are registered
 * here through the shared ModItems and ModDataComponents registers. It also adds the flamethrower
 * and the soil item to one creative tab during the mod-bus tab event.
 */
package com.veltera.overgrownvegetation.purify;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCreativeTabs;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModPushBack;

import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

/**
 * 焼却関連のレジストリ。焼けた土、火炎放射器とその燃料コンポーネントを登録する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PurifyRegistry {
	/** 焼けた荒地の地表に敷かれる焼けた土。burnt_soil and its item are registered once, by ModPushBack. */
	public static final DeferredBlock<? extends Block> BURNT_SOIL = ModPushBack.SMOLDERING_ASH;

	/**
	 * This reuses the ModPushBack item entry instead of registering a second item under the same
	 * name.
	 */
	public static final DeferredItem<BlockItem> BURNT_SOIL_ITEM = ModPushBack.SMOLDERING_ASH_ITEM;

	/**
	 * A stack size of 1 keeps each fuel component tied to a single flamethrower, since
	 * FlamethrowerItem stores fuel on the stack.
	 */
	public static final DeferredItem<Item> FLAMETHROWER = ModItems.ITEMS.registerItem(
			"flamethrower", FlamethrowerItem::new, new Item.Properties().stacksTo(1));

	/** 火炎放射器の残燃料（噴射可能ティック）。 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FLAMETHROWER_FUEL =
			ModDataComponents.COMPONENTS.registerComponentType("flamethrower_fuel", builder ->
					builder.persistent(Codec.INT)
							.networkSynchronized(ByteBufCodecs.VAR_INT));

	/**
	 * The body is empty; calling it loads the class, and Java's class initialisation runs the
	 * static registrations above.
	 */
	public static void init() {
	}

	@SubscribeEvent
	public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
		// Items are added only when the event is building the HUMANITY tab, so all other tabs are
		// left unchanged.
		if (event.getTabKey() == ModCreativeTabs.HUMANITY.getKey()) {
			event.accept(FLAMETHROWER.get());
			event.accept(BURNT_SOIL_ITEM.get());
		}
	}

	private PurifyRegistry() {
	}
}
