// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext (plain host stand-in, not the real class).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext m_82749_() { return empty(); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
    static CollisionContext m_82750_(Entity entity) { return of(entity); }
}
