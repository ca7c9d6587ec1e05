/*
 * Gives GeckoLib a model for one kind of Fodimnes body part, and builds its geometry, texture and
 * animation paths from a single id string. FodimnesRenderer creates one for the segment and one
 * for the tail, and every part of that kind shares it. Animation runs normally unless MobRenderLod
 * says to stop it for the part's parent entity; in that case every bone is put back to its rest
 * pose.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.FodimnesPart;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

// Model for one body part; its resources are derived from the given id.
public class FodimnesPartModel extends GeoModel<FodimnesPart> {

    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    /**
     * For an id "x", the paths are geo/x.geo.json, textures/entity/x.png and
     * animations/x.animation.json under the mod's namespace; the id itself is not checked.
     */
    public FodimnesPartModel(String id) {
        this.model = OvergrownVegetation.id("geo/" + id + ".geo.json");
        this.texture = OvergrownVegetation.id("textures/entity/" + id + ".png");
        this.animation = OvergrownVegetation.id("animations/" + id + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(FodimnesPart animatable) {
        return this.model;
    }

    @Override
    public ResourceLocation getTextureResource(FodimnesPart animatable) {
        return this.texture;
    }

    @Override
    public ResourceLocation getAnimationResource(FodimnesPart animatable) {
        return this.animation;
    }

    @Override
    public void handleAnimations(FodimnesPart animatable, long instanceId,
                                 AnimationState<FodimnesPart> animationState, float partialTick) {
        // When animation is stopped, each registered bone gets back the rotation, offset and scale
        // of its initial snapshot, so a pose left by an earlier animated frame does not linger;
        // the normal animation step is then skipped.
        if (MobRenderLod.shouldStopAnimation(animatable.getParent())) {
            // The raw double cast lets the processor's registered-bone collection be iterated as
            // GeoBone.
            for (GeoBone bone : (Collection<GeoBone>) (Collection) this.getAnimationProcessor().getRegisteredBones()) {
                BoneSnapshot snapshot = bone.getInitialSnapshot();
                bone.updateRotation(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ());
                bone.updatePosition(snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ());
                bone.updateScale(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
            }
            return;
        }
        super.handleAnimations(animatable, instanceId, animationState, partialTick);
    }
}
