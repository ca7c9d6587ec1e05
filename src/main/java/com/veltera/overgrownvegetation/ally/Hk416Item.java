/*
 * An item that GeckoLib renders through a render provider. GeoItem.makeRenderer(this) gives the
 * supplier that getRenderProvider returns, and GeckoLib takes the RenderProvider that
 * createRenderer hands over. That provider builds a single Hk416Renderer the first time it is
 * asked and reuses it afterwards. Each item keeps its own animation cache, but no animation
 * controllers are registered.
 */
package com.veltera.overgrownvegetation.ally;

import com.veltera.overgrownvegetation.ally.client.Hk416Renderer;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * HK416 步枪（士兵的武器），物品形态由 GeckoLib 的 {@link Hk416Renderer} 绘制。
 */
public class Hk416Item extends Item implements GeoItem {
    /**
     * There is one cache per item instance, created from this item, and getAnimatableInstanceCache
     * hands it to GeckoLib.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * This supplier is built once at construction, and getRenderProvider returns the same object
     * on every call.
     */
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    public Hk416Item(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            // The renderer is kept in the provider, so every draw after the first reuses the
            // instance created on first use.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // 首次绘制时才创建。
                if (renderer == null) renderer = new Hk416Renderer();
                return renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return renderProvider;
    }

    /** 物品形态不播放动画。 */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
