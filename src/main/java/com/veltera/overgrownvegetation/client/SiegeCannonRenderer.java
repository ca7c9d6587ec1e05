/*
 * Renders the siege cannon block entity through GeckoLib with SiegeCannonGeoModel. Its pose and
 * culling bounds scale with SiegeCannonGeometry.scale(). The facing is fixed, so the aim comes
 * only from the bone rotations in the model. The culling box and view distance are widened, so the
 * oversized model is not culled while it is still visible.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class SiegeCannonRenderer extends GeoBlockRenderer<SiegeCannonBlockEntity> {
    private static final double BOUNDS_INFLATE = 12.0;
    /**
     * View distance is 192 blocks.
     */
    private static final int VIEW_DISTANCE = 192;

    public SiegeCannonRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new SiegeCannonGeoModel());
    }

    @Override
    protected Direction getFacing(SiegeCannonBlockEntity blockEntity) {
        // A constant facing means the block state never rotates the model; turning comes from the
        // azimuth bone.
        return Direction.NORTH;
    }

    @Override
    public void preRender(PoseStack poseStack, SiegeCannonBlockEntity blockEntity, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        super.preRender(poseStack, blockEntity, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // When isReRender is true, the scale and offset are not applied again after the base
        // preRender.
        if (isReRender) return;
        float s = (float) SiegeCannonGeometry.scale();
        poseStack.scale(s, s, s);
        poseStack.translate(0.96875, 0.0, -0.0);
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public AABB getRenderBoundingBox(SiegeCannonBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box grows 12 blocks per unit of scale on each side; at scale 2 it extends 24 blocks
        // past the block.
        return new AABB(pos).inflate(BOUNDS_INFLATE * SiegeCannonGeometry.scale());
    }
}
