// Stand-in for Forge 1.20.1's net.minecraftforge.entity.PartEntity (plain host stand-in, not the real class).
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of a multipart entity: its own hitbox, same type and level as its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
