/*
 * Makes the global model-view stack match the stage event's pose during five AFTER_* stages, and
 * restores it afterwards. push and pop must be called as a pair around the stage's drawing, with
 * pop receiving push's return value, so the stack stays balanced.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 一部の描画段階で ModelViewStack をイベントの PoseStack の行列に合わせ、後で元に戻すヘルパ。
 */
public final class PortStageView {

    private PortStageView() {}

    private static boolean differs(RenderLevelStageEvent.Stage stage) {
        // For any stage not listed here, push returns false and the matching pop does nothing.
        return stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
    }

    /**
     * 対象の段階でのみ、イベントの PoseStack の行列を {@link RenderSystem#getModelViewStack()} に
     * 積んで適用する。戻り値 {@code true} の場合は、使い終えたら {@link #pop(boolean)} に渡すこと。
     */
    public static boolean push(RenderLevelStageEvent event) {
        if (!differs(event.getStage())) {
            return false;
        }
        PoseStack viewStack = RenderSystem.getModelViewStack();
        viewStack.m_85836_();
        // JOML's set copies the event matrix's values over the target instead of multiplying them
        // in. applyModelViewMatrix follows so the new stack state takes effect.
        viewStack.m_85850_().m_252922_().set(event.getPoseStack().m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        return true;
    }

    /**
     * {@link #push} で積んだ ModelViewStack を元に戻す（{@code pushed} が {@code false} の場合は
     * なにもしない）。
     */
    public static void pop(boolean pushed) {
        if (pushed) {
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
