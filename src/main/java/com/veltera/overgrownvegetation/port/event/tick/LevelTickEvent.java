/*
 * Carries the ticking level and a time check for one phase of a level tick. TickBridge posts Pre
 * for the START phase and Post for the other phase. It passes the Forge event's haveTime as the
 * supplier.
 */
package com.veltera.overgrownvegetation.port.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/**
 * Per-phase level tick event. The {@code hasTime} supplier tells whether the tick still has time left.
 */
public class LevelTickEvent extends Event {

    private final Level level;
    private final BooleanSupplier hasTime;

    protected LevelTickEvent(final Level level, final BooleanSupplier hasTime) {
        this.level = level;
        this.hasTime = hasTime;
    }

    public Level getLevel() {
        return this.level;
    }

    /**
     * Calls the supplier on every query, so the answer reflects the moment of asking rather than
     * when the event was built.
     */
    public boolean hasTime() {
        return this.hasTime.getAsBoolean();
    }

    public static class Pre extends LevelTickEvent {
        /**
         * Leaves the level null and makes hasTime always return false.
         */
        public Pre() {
            this(null, () -> false);
        }

        public Pre(final Level level, final BooleanSupplier hasTime) {
            super(level, hasTime);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post() {
            this(null, () -> false);
        }

        public Post(final Level level, final BooleanSupplier hasTime) {
            super(level, hasTime);
        }
    }
}
