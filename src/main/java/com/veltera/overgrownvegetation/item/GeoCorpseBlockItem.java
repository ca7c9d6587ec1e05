/*
 * Gives the corpse block's item form a GeckoLib render path. GeckoLib gets a render provider from
 * createRenderer, and the supplier built once by GeoItem.makeRenderer is returned from
 * getRenderProvider. The provider creates a CorruptedCorpseItemRenderer on first request. The
 * instance cache holds per-item animation state, and no controllers are registered, so nothing
 * here drives an animation.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.client.CorruptedCorpseItemRenderer;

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
 * Inventory form of the corpse block, drawn through the GeckoLib
 * {@link CorruptedCorpseItemRenderer}.
 */
public class GeoCorpseBlockItem extends BlockItem implements GeoItem {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    public GeoCorpseBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request and then kept, so every later call from this provider
                // returns the same renderer instead of a new one.
                if (renderer == null) renderer = new CorruptedCorpseItemRenderer();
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
