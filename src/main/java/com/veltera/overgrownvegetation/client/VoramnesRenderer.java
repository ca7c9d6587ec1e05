/*
 * Renders the Voramnes through GeckoLib with VoramnesModel and an auto-glowing layer. It keeps the
 * body upright on death and picks the shadow size from the entity's current posture.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.VoramnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class VoramnesRenderer extends GeoEntityRenderer<VoramnesEntity> {

    public VoramnesRenderer(EntityRendererProvider.Context context) {
        super(context, new VoramnesModel());
        // 露头姿态的阴影半径（见 getShadowRadius）。
        this.shadowRadius = 1.4F;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** 死亡时不做翻倒旋转。 */
    @Override
    protected float getDeathMaxRotation(VoramnesEntity animatable) {
        return 0.0F;
    }

    /** 阴影随姿态变化：埋在土里时很小，开花时最大，露头时用基值。 */
    @Override
    protected float getShadowRadius(VoramnesEntity animatable) {
        // The switch covers all three postures. SURFACED returns the 1.4 set in the constructor,
        // so changing that field changes only the surfaced shadow.
        return switch (animatable.posture()) {
            case BURIED -> 0.35F;
            case FLOWER -> 1.6F;
            case SURFACED -> this.shadowRadius;
        };
    }
}
