/*
 * Places the ventilator block and, after a failed placement, tells a present player when the
 * footprint lacks room; it also supplies a GeckoLib item renderer that is built on first use.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.client.vent.VentItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 換気機アイテム。GeckoLib のアイテム描画器で描く。
 */
public class VentBlockItem extends BlockItem implements GeoItem {
	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

	public VentBlockItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	/**
	 * 設置が通らなかったとき、置く場所が足りなければプレイヤーに知らせる。
	 */
	@Override
	public InteractionResult m_40576_(BlockPlaceContext context) {
		InteractionResult result = super.m_40576_(context);
		if (!result.m_19077_() && context.m_43723_() != null
				&& !context.m_43725_().f_46443_) {
			// Room is tested with a state rebuilt from the adjusted placement context, with FACING
			// taken from that context, so the message matches the footprint that hasRoom checks.
			BlockPlaceContext place = m_7732_(context);
			if (place != null && place.m_7059_()) {
				BlockState state = m_40614_().m_49966_()
						.m_61124_(VentBlock.FACING, place.m_8125_().m_122424_());
				if (!VentBlock.hasRoom(place.m_43725_(), place.m_8083_(), place, state)) {
					context.m_43723_().m_5661_(
							Component.m_237115_(
									"message.overgrown_vegetation.ley_ventilator.no_room"), true);
				}
			}
		}
		return result;
	}

	/**
	 * アイテム描画器を初回に作って渡す。
	 */
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			private BlockEntityWithoutLevelRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Built on the first request, then the same renderer is returned for every later
				// call on this extension.
				if (renderer == null) {
					renderer = new VentItemRenderer();
				}
				return renderer;
			}
		});
	}

	/* ---- GeckoLibアニメーション ---- */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
		// アイテムにアニメーションは不要
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}
}
