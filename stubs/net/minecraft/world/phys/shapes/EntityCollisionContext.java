// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.EntityCollisionContext (plain host stand-in, not the real class).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    public Entity m_193113_() { return getEntity(); }
}
