package com.veltera.overgrownvegetation.client.lizard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.client.PortRenderScale;
import com.veltera.overgrownvegetation.entity.CoelurosauravusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * 코엘로사우라부스 렌더 — 심플 도마뱀 렌더에 활공 중 뱅크(롤)를 더한다.
 */
public class CoelurosauravusRenderer extends SimpleLizardRenderer<CoelurosauravusEntity> {

    /** 뱅크 회전의 피벗 높이(모델 유닛 3 = 0.1875블록). */
    static final float BANK_PIVOT = 0.1875f;

    public CoelurosauravusRenderer(EntityRendererProvider.Context ctx,
                                   SimpleLizardModel<CoelurosauravusEntity> model,
                                   float modelSize, float shadowRadius) {
        super(ctx, model, modelSize, shadowRadius);
    }

    @Override
    protected void applyRotations(CoelurosauravusEntity entity, PoseStack poseStack,
                                  float bob, float yRot, float pt) {
        // The scale is read before super. Clamping it to 0.05 keeps the division below finite for
        // tiny or zero sizes.
        float modelSize = PortRenderScale.of(entity);
        super.applyRotations(entity, poseStack, bob, yRot, pt);
        if (entity.climbing()) {
            // 벽에 매달린 자세 — 몸을 올리고 폭에 맞춰 벽 쪽으로 옮긴다. 뱅크는 적용하지 않는다.
            poseStack.m_252880_(0f, 0.975f,
                    -(float) (entity.m_20205_() * 0.5 / Math.max(modelSize, 0.05f) - 0.2125));
            return;
        }
        float bank = entity.bank(pt);
        // Banks under 0.01 are skipped, which avoids three pose operations for an invisible roll.
        if (Math.abs(bank) < 0.01f) return;
        // 피벗 높이로 옮겨 Z축으로 롤한 뒤 되돌린다.
        poseStack.m_252880_(0f, BANK_PIVOT, 0f);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-bank));
        poseStack.m_252880_(0f, -BANK_PIVOT, 0f);
    }
}
