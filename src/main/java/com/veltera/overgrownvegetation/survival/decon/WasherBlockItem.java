/*
 * Block item for the washer, drawn through GeckoLib with WasherItemRenderer. makeRenderer builds
 * the supplier that GeckoLib reads back through getRenderProvider, and createRenderer hands
 * GeckoLib a provider that makes the renderer on demand. The instance cache holds animation state
 * for this item, but no controllers are registered, so the model does not animate.
 */
package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.client.decon.WasherItemRenderer;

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

/** 洗い器のアイテム。手や棚の上では {@link WasherItemRenderer} が洗い器の模型で描く。 */
public class WasherBlockItem extends BlockItem implements GeoItem {

    /**
     * Made from this item and returned to GeckoLib by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    public WasherBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            // Held by the provider, so the renderer is created once and then reused on every later
            // call.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on first use, so only a client that draws the item creates it.
                if (renderer == null) renderer = new WasherItemRenderer();
                return renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return renderProvider;
    }

    /** The item form stands still: no controllers. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
