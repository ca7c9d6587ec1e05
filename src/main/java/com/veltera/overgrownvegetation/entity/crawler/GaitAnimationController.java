/*
 * Drives GeckoLib playback position for walk and run clips from its own accumulated phase instead
 * of from elapsed time. Each frame, adjustTick adds speed multiplier times elapsed ticks to phase,
 * so a change of multiplier alters the rate but not the current position. switchGait, called by
 * the state handler before it sets the animation, records a pending target and its cycle fraction.
 * adjustTick consumes these once that target becomes the current animation.
 */
package com.veltera.overgrownvegetation.entity.crawler;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 歩行・走行サイクル向けのコントローラー。再生位置（フェーズ）を自前で進め、
 * 速度倍率の変化でも位置が飛ばないようにする。歩行と走行の切替では
 * {@link #fraction()} で得た周期上の位置を切替先へ引き継ぎ、遷移なしで即座に切り替える。
 */
public class GaitAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
    /**
     * Playback position in animation ticks. It may exceed the clip length, so fraction() and
     * restarts reduce it modulo the length.
     */
    private double phase;

    /** 前回 adjustTick に渡された tick。フレーム間の経過時間の算出用。 */
    private double lastSeek = Double.NaN;

    private final int normalTransition;
    /**
     * Target clip name and cycle fraction, set by switchGait and cleared by adjustTick once that
     * clip plays. While the name is non-null, switchGait leaves the transition length alone.
     */
    private String pendingName;
    private double pendingFraction;

    public GaitAnimationController(T animatable, String name, int normalTransition,
                                   AnimationStateHandler<T> handler) {
        super(animatable, name, normalTransition, handler);
        this.normalTransition = normalTransition;
    }

    /** 現在のアニメ名。なければ null。 */
    public String currentName() {
        return currentAnimation == null ? null : currentAnimation.animation().name();
    }

    /** 現在の周期上の位置（0..1）。 */
    public double fraction() {
        if (currentAnimation == null) return 0.0;
        double length = currentAnimation.animation().length();
        // E.g. phase 30 on a 20-tick clip gives 0.5; zero-length clips report 0.
        return length > 0.0 ? (phase % length) / length : 0.0;
    }

    /**
     * 歩様の切替要求。対になる歩様（reverseName）の再生中なら、現在の周期位置を保ったまま
     * 遷移なしで切り替える。それ以外は通常の遷移長を使う（保留中の切替があれば変えない）。
     */
    public void switchGait(RawAnimation branch, String branchName, String reverseName) {
        String cur = currentName();
        if (branchName.equals(cur) && pendingName == null) {
            transitionLength(normalTransition);
            return;
        }
        if (reverseName.equals(cur) && getAnimationState() == State.RUNNING) {
            pendingName = branchName;
            pendingFraction = fraction();
            transitionLength(0); // 遷移なしで即時切替
        } else if (pendingName == null) {
            transitionLength(normalTransition);
        }
    }

    @Override
    protected double adjustTick(double tickOffset) {
        // 保留中の切替先が再生を始めたら、切替前と同じ周期位置から続ける。
        if (pendingName != null && currentAnimation != null
                && pendingName.equals(currentAnimation.animation().name())
                && animationState != State.TRANSITIONING) {
            shouldResetTick = false;
            this.tickOffset = tickOffset;
            // The fraction carries across: a walk left at 0.25 starts a 20-tick run clip at phase
            // 5.
            phase = pendingFraction * currentAnimation.animation().length();
            pendingName = null;
            lastSeek = tickOffset;
            transitionLength(normalTransition); // 以降は通常の遷移長に戻す
            return phase;
        }

        if (shouldResetTick) {
            shouldResetTick = false;
            if (getAnimationState() != State.STOPPED) this.tickOffset = tickOffset;

            double len = currentAnimation != null ? currentAnimation.animation().length() : 0.0;
            // Phase is kept, modulo the length, only when a running clip has passed its end; any
            // other restart begins at 0.
            if (animationState == State.RUNNING && len > 0.0 && phase >= len) {
                phase %= len; // 周回時は周期内の位置へ折り返す
            } else {
                phase = 0.0; // それ以外は頭から
            }
            lastSeek = tickOffset;
            return phase;
        }
        double delta;
        if (animationState == State.TRANSITIONING) {
            // 遷移中はフェーズを進めず、遷移開始からの経過時間を返す。
            phase = 0.0;
            lastSeek = tickOffset;
            // Reports the time elapsed since the transition's own start offset, never negative.
            return Math.max(tickOffset - this.tickOffset, 0.0);
        }
        // The first call after construction has no previous tick, so delta is 0; backward ticks
        // are clamped to 0.
        delta = Double.isNaN(lastSeek) ? 0.0 : Math.max(tickOffset - lastSeek, 0.0);
        lastSeek = tickOffset;
        // Speed applies per elapsed step: multiplier 1.5 over 2 ticks adds 3.
        phase += this.animationSpeedModifier.apply(animatable) * delta;
        return phase;
    }
}
