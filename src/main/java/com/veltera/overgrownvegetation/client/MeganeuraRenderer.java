/*
 * Renders meganeura through MeganeuraModel. After GeckoLib's standard rotations, it tilts the body
 * by the entity's interpolated pitch and bank about a point PIVOT_Y above the pose origin.
 * Near-zero angles skip the extra transforms, and the death tilt is turned off.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.MeganeuraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MeganeuraRenderer extends GeoEntityRenderer<MeganeuraEntity> {

    // 傾き(ロール/ピッチ)の回転中心の高さ
    static final float PIVOT_Y = 0.25F;

    public MeganeuraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MeganeuraModel());
        this.f_114477_ = 0.4f; // 丸影の半径
    }

    // 通常の回転の後、エンティティのバンク(ロール)とピッチを PIVOT_Y を中心に適用する
    @Override
    protected void applyRotations(MeganeuraEntity e, PoseStack pose, float ageInTicks, float rotYaw, float partialTicks) {
        PortRenderScale.of(e);
        super.applyRotations(e, pose, ageInTicks, rotYaw, partialTicks);
        float roll = e.bank(partialTicks);
        float pitch = e.pitch(partialTicks);
        // Only when both angles are under 0.01 in magnitude is the pose left alone; if either
        // passes the threshold, both rotations are applied.
        if (Math.abs(roll) < 0.01f && Math.abs(pitch) < 0.01f) {
            return;
        }
        // Moving up, rotating, then moving back by the same PIVOT_Y makes the rotations turn about
        // that height instead of the origin. Pitch is applied before roll, and both are negated.
        pose.m_252880_(0, PIVOT_Y, 0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_252781_(Axis.f_252403_.m_252977_(-roll));
        pose.m_252880_(0, -PIVOT_Y, 0);
    }

    @Override
    protected float getDeathMaxRotation(MeganeuraEntity e) {
        return 0f; // 死んでも体を傾けない
    }
}
