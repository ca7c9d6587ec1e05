// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.Animation (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.BoneAnimation;

/** One baked animation clip: its length in ticks and the keyframes of each bone. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
    public enum LoopType {
        DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP
    }
}
