/*
 * Gives the Titanica model an animatable whose clock is ClientSiegeBoss rather than its own age.
 * It registers the shared Titanica controller and keeps one GeckoLib instance cache for itself.
 */
package com.veltera.overgrownvegetation.client;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

// Stand-in animatable for the Titanica, timed by ClientSiegeBoss.
public final class TitanicaImpostor implements TitanicaAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        TitanicaAnimations.register(this, registrar);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object animatable) {
        // GeckoLib's clock is read without a partial tick, so animation timing follows elapsed(0)
        // of the siege boss.
        return ClientSiegeBoss.elapsed(0.0F);
    }

    @Override
    public double titanicaAge(float partialTick) {
        // Passes the frame's partial tick through so per-frame effects can move smoothly between
        // ticks.
        return ClientSiegeBoss.elapsed(partialTick);
    }
}
