/*
 * Gives the husk block's item form a GeckoLib render path. The supplier from GeoItem.makeRenderer,
 * built once when the item is constructed, is returned from getRenderProvider, and createRenderer
 * hands GeckoLib a provider that creates a LithopleuraHuskItemRenderer on first request. The
 * instance cache holds per-item animation state, and no animation controllers are registered.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.client.LithopleuraHuskItemRenderer;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Inventory form of the husk block, drawn through the GeckoLib
 * {@link LithopleuraHuskItemRenderer}.
 */
public class LithopleuraHuskItem extends BlockItem implements GeoItem {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    public LithopleuraHuskItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created the first time it is asked for. After that, the same
                // instance is handed back on each call to this provider.
                if (renderer == null) renderer = new LithopleuraHuskItemRenderer();
                return renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return renderProvider;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
