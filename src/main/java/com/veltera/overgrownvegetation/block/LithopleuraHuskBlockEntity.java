/*
 * Gives a husk block a block entity that GeckoLib can render as an animated model, while no
 * animations are set up. GeckoLib reads its animation state from the cache created here.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class LithopleuraHuskBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Created once per block entity and handed back on every cache request, so the animation state
     * lasts for this entity's lifetime.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public LithopleuraHuskBlockEntity(BlockPos pos, BlockState state) {
        // The raw cast lets the registered type pass to the superclass constructor.
        super((BlockEntityType) ModBlockEntities.LITHOPLEURA_HUSK.get(), pos, state);
    }

    /**
     * No controllers are registered, so GeckoLib drives no animation for this block.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
