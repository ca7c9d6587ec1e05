/*
 * Adds a gust-driven sway on top of the Seminaria's file animation: each frame it sums fixed sine
 * waves per bone entry, scales them by the entity's gust and offsets that bone's rotation about
 * one axis. BONES, AXES and WAVES are parallel tables read at the same index, so an entry added to
 * one must be added to all three. Nothing is changed while the gust is at or below 0.001.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.SeminariaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class SeminariaModel extends GeoModel<SeminariaEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/seminaria.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/seminaria.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/seminaria.animation.json");

    /**
     * Bones swayed by the gust, one per wave; a bone listed twice is swayed about two axes.
     */
    private static final String[] BONES = {
            "wingf_l", "wingf_l", "wingf_r", "wingf_r",
            "wingb_l", "wingb_l", "wingb_r", "wingb_r",
            "thorax", "head", "ab1", "ab2", "ab3",
            "pappus", "pappus", "pb0", "pb1", "pb2", "pb3", "pb4", "pb5",
            "tipf_l", "tipf_r", "tipb_l", "tipb_r"
    };

    /** Axis each entry is rotated about: 0 = x, 1 = y, 2 = z. */
    private static final int[] AXES = {
            0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0, 0, 2, 2, 2, 2
    };

    /**
     * Sine components per entry, as amplitude (degrees), period (ticks) and phase triples.
     */
    private static final double[][] WAVES = {
            {14, 23, 0.0, 6, 7.3, 1.1},
            {5, 31, 0.4},
            {14, 27, 2.0, 6, 8.9, 0.3},
            {5, 37, 1.7},
            {18, 19, 0.9, 7, 6.1, 2.6},
            {6, 29, 2.2},
            {18, 21, 3.1, 7, 7.9, 1.4},
            {6, 33, 0.8},
            {5, 41, 0.0, 2, 13, 1.0},
            {-3, 41, 0.6},
            {4, 43, 0.5},
            {6, 43, -0.4},
            {9, 43, -1.3, 3, 17, 0.2},
            {8, 43, -2.2},
            {5, 26, 0.7},
            {6, 11, 0.0},
            {6, 13, 1.3},
            {6, 9.5, 2.9},
            {6, 12, 4.1},
            {6, 10.5, 5.2},
            {6, 14, 0.6},
            {7, 5.3, 0.5, 3, 17, 2.0},
            {7, 6.1, 2.4, 3, 19, 0.9},
            {9, 4.7, 1.6, 4, 23, 3.0},
            {9, 5.9, 0.2, 4, 21, 1.3},
    };

    @Override
    public ResourceLocation getModelResource(SeminariaEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SeminariaEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SeminariaEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(SeminariaEntity animatable, long instanceId,
            AnimationState<SeminariaEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        float partialTick = animationState.getPartialTick();
        float gust = animatable.gust(partialTick);
        // Returning here leaves the pose exactly as the animation file set it.
        if (gust <= 0.001f) {
            return;
        }

        // Counts in ticks including the partial tick, so the waves advance smoothly between ticks;
        // a component with period 23 repeats every 23 ticks.
        double time = animatable.f_19797_ + partialTick;
        // Shifts every wave by the same amount, so the bones keep their timing relative to one
        // another.
        double phase = animatable.gustPhase();

        for (int i = 0; i < BONES.length; i++) {
            GeoBone bone = (GeoBone) getAnimationProcessor().getBone(BONES[i]);
            // A bone absent from the loaded model is skipped without affecting the others.
            if (bone == null) {
                continue;
            }
            double[] components = WAVES[i];
            double wave = 0;
            // Rows are read in triples, so a row whose length is not a multiple of three throws.
            // For {5, 31, 0.4} at time 0 and phase 0 the sum is 5 × sin 0.4 ≈ 1.95 degrees.
            for (int c = 0; c < components.length; c += 3) {
                wave += components[c] * Math.sin(2 * Math.PI * time / components[c + 1]
                        + components[c + 2] + phase);
            }
            // The gust scales the amplitude of the sway.
            float rotation = (float) Math.toRadians(gust * wave);
            // X and Y rotations subtract the sway while Z adds it; with a gust of 0.5 the 1.95
            // degrees above becomes about 0.97 degrees, or 0.017 radians.
            switch (AXES[i]) {
                case 0 -> bone.setRotX(bone.getRotX() - rotation);
                case 1 -> bone.setRotY(bone.getRotY() - rotation);
                default -> bone.setRotZ(bone.getRotZ() + rotation);
            }
            bone.resetStateChanges();
        }
    }
}
