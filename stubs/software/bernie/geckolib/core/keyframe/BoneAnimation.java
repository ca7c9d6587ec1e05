// Stand-in for GeckoLib 4's software.bernie.geckolib.core.keyframe.BoneAnimation (plain host stand-in, not the real class).
package software.bernie.geckolib.core.keyframe;

public record BoneAnimation(String boneName, KeyframeStack<Keyframe<?>> rotationKeyFrames,
                            KeyframeStack<Keyframe<?>> positionKeyFrames, KeyframeStack<Keyframe<?>> scaleKeyFrames) {
}
