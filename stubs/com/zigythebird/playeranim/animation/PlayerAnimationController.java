// Stand-in for the player animation library's com.zigythebird.playeranim.animation.PlayerAnimationController (plain stand-in, not the real class).
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.enums.PlayState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** One animation layer of a player: plays what is triggered on it, asking its handler otherwise. */
public class PlayerAnimationController {
    /** Asked each frame what the layer plays when nothing was triggered. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object data, Object setter);
    }

    private final AbstractClientPlayer player;
    private final AnimationStateHandler handler;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    /** Starts the named animation; false when no such animation is loaded, and the stand-in loads none. */
    public boolean triggerAnimation(ResourceLocation animation) {
        return false;
    }

    /** Stops whatever the layer plays; with nothing ever playing here, there is nothing to stop. */
    public void stop() {
    }
}
