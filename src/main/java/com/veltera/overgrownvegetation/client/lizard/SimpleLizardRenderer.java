/*
 * A GeckoLib entity renderer for simple lizards that sets the model scale and shadow radius once
 * at construction.
 */
package com.veltera.overgrownvegetation.client.lizard;

import com.veltera.overgrownvegetation.entity.lizard.SimpleLizard;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 심플 도마뱀 렌더러. 모델 크기와 그림자 반경을 받고,
 * 죽을 때 몸을 옆으로 눕히지 않는다.
 */
public class SimpleLizardRenderer<T extends SimpleLizard> extends GeoEntityRenderer<T> {

    public SimpleLizardRenderer(EntityRendererProvider.Context renderManager,
                                SimpleLizardModel<T> model, float modelSize, float shadowRadius) {
        super(renderManager, model);
        withScale(modelSize);
        this.f_114477_ = shadowRadius;
    }

    /**
     * Returning zero keeps a dying lizard upright instead of tipping it onto its side.
     */
    @Override
    protected float getDeathMaxRotation(T entity) {
        return 0F;
    }
}
