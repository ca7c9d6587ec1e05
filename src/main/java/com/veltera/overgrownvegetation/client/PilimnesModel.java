/*
 * GeckoLib model for Pilimnes with fixed resources. Each frame it runs three procedural rigs over
 * the keyframed pose: a spine wave, sprawling legs and a body bend.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.lizard.SpineWaveRig;
import com.veltera.overgrownvegetation.client.lizard.SprawlLegRig;
import com.veltera.overgrownvegetation.client.runner.BodyBendRig;
import com.veltera.overgrownvegetation.entity.PilimnesEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class PilimnesModel extends GeoModel<PilimnesEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/pilimnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/pilimnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/pilimnes.animation.json");

    /**
     * Four limbs: the first two with two bones each, the last two with three. Each limb's bone
     * list lines up by index with a chain of body bones in the second array, and the two
     * four-number arrays follow the same limb order.
     */
    private final SprawlLegRig legs = new SprawlLegRig(
            new String[][] { { "upf_l", "lof_l" }, { "upf_r", "lof_r" },
                    { "uph_l", "loh_l", "foh_l" }, { "uph_r", "loh_r", "foh_r" } },
            new String[][] { { "root", "chest" }, { "root", "chest" },
                    { "root", "chest", "hip" }, { "root", "chest", "hip" } },
            "chest", 2.0, new double[] { 75, 45, 50, 60 }, new double[] { 0.4, 1.0, 1.2, 0.8 });

    /**
     * Names the chest and hip, three neck bones, the head and five tail bones.
     */
    private final SpineWaveRig spine = new SpineWaveRig("chest", "hip", "neck0", "neck1", "neck2", "head",
            new String[] { "tail0", "tail1", "tail2", "tail3", "tail4" });

    /**
     * Each null array is the same length as the bone list beside it and holds null for every
     * entry.
     */
    private final BodyBendRig bend = new BodyBendRig(
            new String[] { "neck0", "neck1", "neck2", "head" }, new String[] { null, null, null, null },
            new String[] { "tail0", "tail1", "tail2", "tail3" }, new String[] { null, null, null, null });

    @Override
    public ResourceLocation getModelResource(PilimnesEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PilimnesEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PilimnesEntity animatable) {
        return ANIMATION;
    }

    @Override
        public void setCustomAnimations(PilimnesEntity animatable, long instanceId,
                                        AnimationState<PilimnesEntity> animationState) {
            // The keyframed pose is applied first so the rigs work on top of it.
            super.setCustomAnimations(animatable, instanceId, animationState);

            float partialTick = animationState.getPartialTick();
            // The order is fixed. spine and bend both name the neck, head and tail bones, and legs
            // names chest, so changing the order changes which rig's changes are applied last.
            this.spine.apply(this, animatable, partialTick);
            this.legs.apply(this, animatable, partialTick);
            this.bend.apply(this, animatable, partialTick);
        }
}
