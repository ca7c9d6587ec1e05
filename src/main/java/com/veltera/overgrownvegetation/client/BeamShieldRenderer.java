/*
 * Draws the beam shield block entity with BeamShieldGeoModel. Facing is fixed to north, and the
 * whole model is scaled by BeamShieldGeometry.scale() in preRender. The culling box is widened by
 * the same factor so the deployed panels stay visible.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.block.BeamShieldBlockEntity;
import com.veltera.overgrownvegetation.siege.BeamShieldGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class BeamShieldRenderer extends GeoBlockRenderer<BeamShieldBlockEntity> {

    // 渲染包围盒外扩，避免展开后的模型被视锥剔除
    private static final double BOUNDS_INFLATE = 6D;

    public BeamShieldRenderer(BlockEntityRendererProvider.Context context) {
        super(new BeamShieldGeoModel());
    }

    @Override
    protected Direction getFacing(BeamShieldBlockEntity blockEntity) {
        // 固定朝向，不随方块朝向旋转
        return Direction.NORTH;
    }

    @Override
    public void preRender(PoseStack poseStack, BeamShieldBlockEntity blockEntity, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int color) {
        super.preRender(poseStack, blockEntity, model, bufferSource, buffer, isReRender, partialTick,
            packedLight, packedOverlay, color);
        // The scale is applied only when isReRender is false, so a re-render pass does not
        // multiply it a second time.
        if (!isReRender) {
            // 模型整体按全局比例缩放
            float scale = (float) BeamShieldGeometry.scale();
            poseStack.scale(scale, scale, scale);
        }
    }

    @Override
    public AABB getRenderBoundingBox(BeamShieldBlockEntity blockEntity) {
        // The box is the unit block cube grown by 6 × scale on every side. For example, scale 2
        // adds 12 blocks in each direction, so a larger shield still stays inside the box.
        return new AABB(blockEntity.getBlockPos())
            .inflate(BOUNDS_INFLATE * BeamShieldGeometry.scale());
    }
}
