/*
 * Gives GeckoLib the lithopleura's fixed geometry, texture and animation files. After the normal
 * animation pass, it hides or shows the husk bone each frame depending on whether the entity is
 * molting.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.LithopleuraEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

public class LithopleuraModel extends LodGeoModel<LithopleuraEntity> {
    /**
     * Looked up by this exact name in the loaded geometry.
     */
    private static final String BONE_HUSK = "kara";
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/lithopleura.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/lithopleura.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/lithopleura.animation.json");

    @Override
    public ResourceLocation getModelResource(LithopleuraEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(LithopleuraEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(LithopleuraEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(LithopleuraEntity animatable, long instanceId, AnimationState<LithopleuraEntity> animationState, float partialTick) {
        // The husk's visibility is set after the base animation pass has run for this frame.
        super.handleAnimations(animatable, instanceId, animationState, partialTick);

        // The result is null if the loaded geometry has no bone by that name; in that case
        // visibility is left alone.
        GeoBone huskBone = getAnimationProcessor().getBone(BONE_HUSK);
        if (huskBone != null) {
            // The husk is visible only while the entity is molting.
            huskBone.setHidden(!animatable.isMolting());
        }
    }
}
