// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.EntityMobGriefingEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Asked whether an entity may change blocks: ALLOW / DENY decide, DEFAULT follows the mobGriefing rule. */
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
