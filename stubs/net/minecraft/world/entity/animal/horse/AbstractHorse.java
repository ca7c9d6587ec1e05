// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.AbstractHorse (plain host stand-in, not the real class).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.Animal;

public abstract class AbstractHorse extends Animal implements net.minecraft.world.entity.OwnableEntity {
    /**
     * A plain field in this stub; Minecraft keeps the owner in synced entity data.
     */
    private java.util.UUID owner;
    private boolean tamed, standing, eating;
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    @Override public java.util.UUID m_21805_() { return owner; }
    public void setOwnerUUID(java.util.UUID id) { m_30586_(id); }
    public void m_30586_(java.util.UUID id) { owner = id; }
    public void m_30651_(boolean b) { tamed = b; }
    public boolean m_30617_() { return standing; }
    public void m_30661_(boolean b) { standing = b; }
    public boolean m_30622_() { return eating; }
    public void m_30665_(boolean b) { eating = b; }
}
