package com.veltera.overgrownvegetation.port.event.tick;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Per-phase entity tick event, posted by ServerLevelEntityTickMixin around each server-side
 * entity tick (passengers included). A passenger's pair comes inside its vehicle's pair.
 */
public class EntityTickEvent extends Event {

    private final Entity entity;

    /**
     * Protected, so only Pre or Post instances exist and listeners can subscribe by phase.
     */
    protected EntityTickEvent(final Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public static class Pre extends EntityTickEvent {
        public Pre() {
            // Events built this way have a null entity, so getEntity must be null-checked.
            this(null);
        }

        public Pre(final Entity entity) {
            super(entity);
        }
    }

    public static class Post extends EntityTickEvent {
        public Post() {
            this(null);
        }

        public Post(final Entity entity) {
            super(entity);
        }
    }
}
