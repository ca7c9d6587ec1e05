/*
 * Draws the rooted Blight Fern block entity through the nested Model, which uses the same geo,
 * texture and animation files as the fern. The model is turned by the block entity's own yaw,
 * drawn out to 64 blocks, and given a render box wider and taller than the block itself.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.BlightFernRootedBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class BlightFernRootedRenderer extends GeoBlockRenderer<BlightFernRootedBlockEntity> {
    /**
     * Returned as the view distance, so this renderer draws the fern out to 64 blocks.
     */
    private static final int VIEW_DISTANCE = 64;

    public BlightFernRootedRenderer() {
        super(new Model());
    }

    /**
     * The turn is 180 degrees minus the yaw about Y: a yaw of 0 gives 180 degrees and a yaw of 90
     * gives 90 degrees, whatever the direction passed in.
     */
    @Override
    protected void rotateBlock(Direction direction, PoseStack poseStack) {
        // Turns the model by the block entity's own yaw instead of the block facing.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - animatable.yaw()));
    }

    @Override
    public int m_142163_() {
        return VIEW_DISTANCE;
    }

    /**
     * Widened past the block so the larger model is not culled: 1.8 blocks to each side
     * and 3.2 blocks up.
     */
    public AABB getRenderBoundingBox(BlightFernRootedBlockEntity blockEntity) {
        // Starting from the block's unit box, a fern at the origin spans x and z from -1.8 to 2.8
        // and y from 0 to 4.2.
        return new AABB(blockEntity.m_58899_()).m_82377_(1.8, 0, 1.8).m_82363_(0, 3.2, 0);
    }

    static final class Model extends GeoModel<BlightFernRootedBlockEntity> {
        private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/blight_fern.geo.json");
        private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/blight_fern.png");
        private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/blight_fern.animation.json");

        @Override
        public ResourceLocation getModelResource(BlightFernRootedBlockEntity blockEntity) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(BlightFernRootedBlockEntity blockEntity) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(BlightFernRootedBlockEntity blockEntity) {
            return ANIMATION;
        }
    }
}
