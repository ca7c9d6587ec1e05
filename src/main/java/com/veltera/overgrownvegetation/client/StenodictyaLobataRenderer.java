/*
 * Renders StenodictyaLobataEntity through GeckoLib with StenodictyaLobataModel, and after the
 * standard rotations adds the entity's interpolated pitch and bank as a tilt about a point PIVOT_Y
 * model units above the origin.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.StenodictyaLobataEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class StenodictyaLobataRenderer extends GeoEntityRenderer<StenodictyaLobataEntity> {

    // Height of the model's pivot in model units (1/16 block); tilts rotate about it.
    static final float PIVOT_Y = 4.2F;

    public StenodictyaLobataRenderer(EntityRendererProvider.Context context) {
        super(context, new StenodictyaLobataModel());
        this.f_114477_ = 0.3F;
    }

    @Override
    protected void applyRotations(StenodictyaLobataEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        PortRenderScale.of(entity);
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        float bank = entity.bank(partialTick);
        float pitch = entity.pitch(partialTick);
        // Skips the extra pose work when both angles are under 0.01, so a level body renders with
        // the standard rotations alone.
        if (Math.abs(bank) < 0.01F && Math.abs(pitch) < 0.01F) return;
        // Tilt about the model's pivot: pitch around X, then bank around Z.
        poseStack.m_252880_(0.0F, PIVOT_Y * 0.0625F, 0.0F);
        // The translate up by 4.2 × 0.0625 = 0.2625 blocks, the rotations and the translate back
        // make the tilt turn around that height rather than the origin; angles are negated before
        // use, and swapping the two rotations changes the result when both are non-zero.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-bank));
        poseStack.m_252880_(0.0F, -PIVOT_Y * 0.0625F, 0.0F);
    }
}
