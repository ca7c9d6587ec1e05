/*
 * Base GeckoLib model that picks one of three paths each time animations are handled. It sets a
 * rest pose while CrowdRenderDev.skipAnim is set; it uses TickRatePose when a subclass opts in and
 * TickRatePose.applies accepts the entity; otherwise it runs GeckoLib's normal processing.
 * handleAnimationsNow lets a caller animate at a partial tick other than the client's current one
 * by shifting the TICK data first.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.client.crowd.CrowdRenderDev;
import com.veltera.overgrownvegetation.client.crowd.TickRatePose;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

/**
 * 距離ベースLOD共通のGeoModel基底。
 * - tickRateAnimation が true のMobは TickRatePose によるアニメ処理を効かせる
 * - CrowdRenderDev.skipAnim 中は全骨を初期ポーズへ戻す
 */
public abstract class LodGeoModel<T extends Entity & GeoAnimatable> extends GeoModel<T> {

    @Override
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        float partialTick = animationState.getPartialTick();
        // The skip flag is checked before the opt-in, so it takes precedence even for models that
        // use TickRatePose.
        if (CrowdRenderDev.skipAnim) {
            restPose();
            return;
        }
        if (tickRateAnimation() && TickRatePose.applies(animatable)) {
            TickRatePose.handle(this, animatable, instanceId, animationState, partialTick);
        } else {
            super.handleAnimations(animatable, instanceId, animationState);
        }
    }

    /** TickRatePose によるアニメ処理を効かせるならtrue(オプトイン)。 */
    protected boolean tickRateAnimation() {
        return false;
    }

    /** 渡したpartialTickと現在のpartialTickの差だけアニメ時刻を補正してからアニメを処理する。 */
    public void handleAnimationsNow(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        float target = Minecraft.m_91087_().m_91296_();
        // Example: with partialTick 0.2, a current partial tick of 0.7 and a stored TICK of 100.0,
        // the new TICK is 99.5, so the animation is sampled half a tick earlier. Without TICK
        // data, the entity's f_19797_ value is the base.
        if (partialTick != target) {
            Double tickData = animationState.getData(DataTickets.TICK);
            double animTick = tickData != null ? tickData : animatable.f_19797_;
            animationState.setData(DataTickets.TICK, animTick + partialTick - target);
        }
        // This calls GeckoLib's processing directly, so neither skipAnim nor TickRatePose is
        // consulted on this path.
        super.handleAnimations(animatable, instanceId, animationState);
    }

    // アニメを進めない代わりに全骨を初期ポーズへ戻す
    private void restPose() {
        // Every bone PortGeoBones lists as registered has its rotation, position and scale reset
        // from its initial snapshot, so no pose from an earlier animated frame remains.
        for (GeoBone bone : PortGeoBones.registered(getAnimationProcessor())) {
            BoneSnapshot init = bone.getInitialSnapshot();
            PortGeoBones.updateRotation(bone, init.getRotX(), init.getRotY(), init.getRotZ());
            PortGeoBones.updatePosition(bone, init.getOffsetX(), init.getOffsetY(), init.getOffsetZ());
            PortGeoBones.updateScale(bone, init.getScaleX(), init.getScaleY(), init.getScaleZ());
        }
    }
}
