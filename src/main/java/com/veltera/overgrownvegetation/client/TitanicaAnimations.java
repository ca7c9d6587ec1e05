/*
 * Chooses the Titanica's animation from a shared phase number that ClientSiegeBoss.flowerPhase()
 * reports. Every TitanicaAnimatable registers the same single controller through register, so all
 * of them follow that phase together.
 */
package com.veltera.overgrownvegetation.client;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

// One controller, picking the animation from ClientSiegeBoss.flowerPhase().
public final class TitanicaAnimations {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Charge plays once and then holds its last frame until the phase moves on.
     */
    private static final RawAnimation CHARGE = RawAnimation.begin().thenPlayAndHold("charge");
    private static final RawAnimation FIRE = RawAnimation.begin().thenLoop("fire");
    private static final RawAnimation RECOVER = RawAnimation.begin().thenPlay("recover");
    /**
     * Blend length used when the chosen animation changes between phases.
     */
    private static final int TRANSITION_TICKS = 6;

    public static <T extends TitanicaAnimatable> void register(T animatable,
            AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(animatable, "flower", TRANSITION_TICKS, state -> {
            // Re-evaluated on every controller update: phase 1 charges, 2 loops fire, 3 plays
            // recover once, and any other value falls back to the idle loop.
            RawAnimation next = switch (ClientSiegeBoss.flowerPhase()) {
                case 1 -> CHARGE;
                case 2 -> FIRE;
                case 3 -> RECOVER;
                default -> IDLE;
            };
            return state.setAndContinue(next);
        }));
    }

    private TitanicaAnimations() {
    }
}
