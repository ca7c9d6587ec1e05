/*
 * Supplies GeckoLib with the ventilator's fixed geometry and animation files. It picks the texture
 * per animatable: the running texture is used only for a VentBlockEntity whose block state has
 * RUNNING set to true. VentRenderer reuses the static running check to decide whether its glow
 * layer draws.
 */
package com.veltera.overgrownvegetation.client.vent;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.survival.vent.VentBlock;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * 通风机的 GeoModel：运转（RUNNING）时换用运转贴图。
 */
public final class VentModel<T extends GeoAnimatable> extends GeoModel<T> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/ley_ventilator.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/ley_ventilator.png");
    private static final ResourceLocation TEXTURE_RUNNING =
            OvergrownVegetation.id("textures/entity/ley_ventilator_running.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/ley_ventilator.animation.json");

    /** 非 VentBlockEntity（如物品）视为不转。 */
    static boolean running(Object animatable) {
        // Checks that the state carries the RUNNING property before reading it. A state without
        // the property then counts as not running rather than failing the lookup.
        return animatable instanceof VentBlockEntity be
                && be.m_58900_().m_61138_(VentBlock.RUNNING)
                && be.m_58900_().m_61143_(VentBlock.RUNNING);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return running(animatable) ? TEXTURE_RUNNING : TEXTURE;
    }

    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATION;
    }
}
