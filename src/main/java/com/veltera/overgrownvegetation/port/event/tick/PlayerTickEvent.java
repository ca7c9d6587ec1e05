package com.veltera.overgrownvegetation.port.event.tick;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Per-phase player tick event, posted by TickBridge. */
public class PlayerTickEvent extends Event {

    private final Player player;

    /**
     * Protected, so only Pre or Post instances exist and listeners can subscribe by phase.
     */
    protected PlayerTickEvent(final Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return this.player;
    }

    public static class Pre extends PlayerTickEvent {
        public Pre() {
            // Events built this way have a null player, so getEntity must be null-checked.
            this(null);
        }

        public Pre(final Player player) {
            super(player);
        }
    }

    public static class Post extends PlayerTickEvent {
        public Post() {
            this(null);
        }

        public Post(final Player player) {
            super(player);
        }
    }
}
