package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Client-side omen animation on parasitized monsters. The evolve omen shakes the {@code root} bone
 * (roll, pitch and side shift), swells and pulses the {@code sac} bone and swells the {@code sprout}
 * bone; the root omen sinks and sways the {@code root} bone and pulses the {@code sac}. Both ramp in
 * over the omen's duration.
 */
final class G1OmenRig {

    /** shake amplitudes at ramp 1.0 (rotations in degrees, shift in local px). */
    private static final float SHAKE_ROLL = 2.2F, SHAKE_PITCH = 1.3F, SHAKE_SHIFT = 0.18F;
    /** sac swell + pulse and sprout swell at ramp 1.0. */
    private static final float SAC_SWELL = 0.35F, SAC_PULSE = 0.07F, SPROUT_SWELL = 0.2F;
    /** root omen: sink depth (local px at ramp 1.0) + sway range in degrees. */
    private static final float ROOT_SINK = 1.5F, ROOT_SWAY = 1.6F;

    private G1OmenRig() {}

    /** the root omen: the body sinks into the ground, sways and the sac pulses. */
    private static void applyRoot(GeoModel<?> model, AbstractParasitizedMonster wearer, AnimationState<?> state) {
        float t = wearer.omenClientTicks(state.getPartialTick());
        // Math.max(1, …) keeps a zero or negative tick setting from dividing by zero; the ramp is
        // clamped to 0..1.
        float ramp = Mth.m_14036_(t / Math.max(1, DesignData.director().rootOmenTicks), 0, 1);
        // Eases in and out. A ramp of 0.25 gives 0.15625, 0.5 gives 0.5 and 1 gives 1.
        float ramp2 = ramp * ramp * (3 - 2 * ramp); // smoothstep

        GeoBone body = (GeoBone) model.getAnimationProcessor().getBone("root");
        if (body != null) {
            // At full ramp the body sits 1.5 px lower.
            body.setPosY(body.getPosY() - ramp2 * ROOT_SINK);
            body.setRotZ(body.getRotZ() + Mth.m_14031_(t * 0.35F) * ramp2 * ROOT_SWAY * Mth.DEG_TO_RAD);
            body.resetStateChanges();
        }
        GeoBone sac = (GeoBone) model.getAnimationProcessor().getBone("sac");
        if (sac != null) {
            // At full ramp the sac pulses between 0.9 and 1.1 of its scale.
            float s = 1 + Mth.m_14031_(t * 0.45F) * ramp2 * 0.1F;
            sac.setScaleX(sac.getScaleX() * s);
            sac.setScaleY(sac.getScaleY() * s);
            sac.setScaleZ(sac.getScaleZ() * s);
            sac.resetStateChanges();
        }
    }

    static void apply(GeoModel<?> model, AbstractParasitizedMonster wearer, AnimationState<?> state) {
        // The root omen is checked first and returns, so it never also gets the evolve shake.
        if (wearer.omen() == 2) { // root omen
            applyRoot(model, wearer, state);
            return;
        }
        if (wearer.omen() != 1) return; // evolve omen only
        float t = wearer.omenClientTicks(state.getPartialTick());
        // Unlike the root omen, this ramp is linear.
        float ramp = Mth.m_14036_(t / Math.max(1, DesignData.director().evolveOmenTicks), 0, 1);

        // the shake: roll + pitch + side shift on the root bone, each on its own sine rate
        GeoBone body = (GeoBone) model.getAnimationProcessor().getBone("root");
        if (body != null) {
            // At full ramp this is about ±2.2° roll, ±1.3° pitch and ±0.18 px shift. Distinct
            // rates and phases keep the three axes out of lockstep.
            body.setRotZ(body.getRotZ() + Mth.m_14031_(t * 2.9F) * ramp * SHAKE_ROLL * Mth.DEG_TO_RAD);
            body.setRotX(body.getRotX() + Mth.m_14031_(t * 3.7F + 1.3F) * ramp * SHAKE_PITCH * Mth.DEG_TO_RAD);
            body.setPosX(body.getPosX() + Mth.m_14031_(t * 4.3F + 0.6F) * ramp * SHAKE_SHIFT);
            body.resetStateChanges();
        }
        // sac: swells with the ramp, plus a pulse on top
        GeoBone sac = (GeoBone) model.getAnimationProcessor().getBone("sac");
        if (sac != null) {
            // At full ramp this is 1.35 ± 0.07, so 1.28 to 1.42. The 0.35 here is the literal, not
            // SAC_SWELL.
            float s = 1 + 0.35F * ramp + Mth.m_14031_(t * 0.8F) * ramp * SAC_PULSE;
            sac.setScaleX(sac.getScaleX() * s);
            sac.setScaleY(sac.getScaleY() * s);
            sac.setScaleZ(sac.getScaleZ() * s);
            sac.resetStateChanges();
        }
        // the sprout swells through the omen
        GeoBone sprout = (GeoBone) model.getAnimationProcessor().getBone("sprout");
        if (sprout != null) {
            // At full ramp the sprout is 1.2 times its size.
            float s = 1 + SPROUT_SWELL * ramp;
            sprout.setScaleX(sprout.getScaleX() * s);
            sprout.setScaleY(sprout.getScaleY() * s);
            sprout.setScaleZ(sprout.getScaleZ() * s);
            sprout.resetStateChanges();
        }
    }
}
