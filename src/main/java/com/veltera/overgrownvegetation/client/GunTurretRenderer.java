/*
 * GeckoLib block renderer for the gun turret that always draws with a fixed north facing and at a
 * configured scale. Aiming is left entirely to the bone rotations set in GunTurretGeoModel, and
 * the culling box is widened to match the enlarged model.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.defense.GunTurretGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class GunTurretRenderer extends GeoBlockRenderer<GunTurretBlockEntity> {

    /** 砲身の旋回・俯仰でブロック外にはみ出す分、描画判定箱を膨らませる。*/
    private static final double BOUNDS_INFLATE = 2.5;

    /**
     * The context is not used; each renderer owns its own model instance.
     */
    public GunTurretRenderer(BlockEntityRendererProvider.Context context) {
        super(new GunTurretGeoModel());
    }

    // モデルは常に北向きで描き、旋回はボーンで表現する。
    @Override
    protected Direction getFacing(GunTurretBlockEntity animatable) {
        return Direction.NORTH;
    }

    @Override
    public void preRender(PoseStack poseStack, GunTurretBlockEntity animatable,
            BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        // The scale is skipped on re-render passes, so it is applied once per normal render on top
        // of the super call's transform.
        if (!isReRender) {
            // モデル全体を設定の倍率へ拡大する。
            float scale = (float) GunTurretGeometry.scale();
            poseStack.scale(scale, scale, scale);
        }
    }

    @Override
    public AABB getRenderBoundingBox(GunTurretBlockEntity animatable) {
        // Example: a scale of 2 inflates the one-block box by 5 blocks on every side, giving an
        // 11-block cube.
        return new AABB(animatable.getBlockPos()).inflate(BOUNDS_INFLATE * GunTurretGeometry.scale());//拡大後の外形に合わせる
    }
}
