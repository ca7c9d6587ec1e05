// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity (plain host stand-in, not the real class).
package net.minecraft.world.entity;

public interface OwnableEntity {
    java.util.UUID m_21805_();
    default java.util.UUID getOwnerUUID() { return m_21805_(); }
    net.minecraft.world.level.Level m_9236_();
    /** The owner, looked up by UUID in the entity's level. */
    default LivingEntity getOwner() { return m_269323_(); }
    default LivingEntity m_269323_() {
        java.util.UUID id = getOwnerUUID();
        return id == null ? null : (m_9236_().getPlayerByUUID(id));
    }
}
