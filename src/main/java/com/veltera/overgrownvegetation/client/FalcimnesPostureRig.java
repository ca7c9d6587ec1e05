package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesPersonality;

import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * The idle stance a Falcimnes' personality gives it. A cautious one crouches low with its front
 * down, a bold one stands taller with its front up ({@link FalcimnesPersonality#postureWeights}).
 * The stance shows only while it is idle: {@link #apply} eases {@code postureFade} toward 1 when
 * idle and toward 0 during actions, 40% of the way per tick like the server's hit parts, and
 * {@link FalcimnesLegRig} puts {@link #body} onto the body scaled by that fade.
 */
public final class FalcimnesPostureRig {
    private FalcimnesPostureRig() {}

    /** Body {lift in model pixels, pitch in degrees (front up), roll in degrees} at full cautious weight. */
    static final float[] GUARD = {-3.0f, -6.0f, 0f};

    /** The same at full bold weight. */
    static final float[] BOLD = {1.5f, 4.0f, 0f};

    /** Share of the way to the wanted fade covered per tick. */
    static final float EASE = 0.4f;

    public static void apply(GeoModel<FalcimnesEntity> model, FalcimnesEntity entity, AnimationState<FalcimnesEntity> state) {
        // Eased by the time since the last frame, so the fade speed does not follow the frame
        // rate. A clock ahead of now (a new entity, or its age reset) moves nothing this frame;
        // a long gap is capped at one second.
        float now = entity.f_19797_ + state.getPartialTick();
        float dt = Mth.m_14036_(now - entity.postureClock, 0f, 20f);
        entity.postureClock = now;
        float want = entity.getAction() == FalcimnesEntity.ACT_NONE ? 1f : 0f;
        entity.postureFade += (want - entity.postureFade) * (1f - (float) Math.pow(1f - EASE, dt));
    }

    /** {lift, pitch, roll} of the body for this one's personality, before the fade. */
    public static float[] body(FalcimnesEntity entity) {
        float[] w = FalcimnesPersonality.postureWeights(entity.caution(), entity.aggression());
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) out[i] = GUARD[i] * w[0] + BOLD[i] * w[1];
        return out;
    }
}
