// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    /**
     * These are plain fields and are not written to the save tag, unlike Minecraft, which saves
     * Owner and Sitting.
     */
    private java.util.UUID owner;
    private boolean orderedToSit, inSittingPose, tame;
    @Override public java.util.UUID m_21805_() { return owner; }
    public void setOwnerUUID(java.util.UUID id) { m_21816_(id); }
    public void m_21816_(java.util.UUID id) { owner = id; }
    public boolean isTame() { return m_21824_(); }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean b) { tame = b; }
    public void m_21837_(boolean b) { inSittingPose = b; }
    public void m_21839_(boolean b) { setOrderedToSit(b); }
    public boolean m_21827_() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { orderedToSit = b; }
}
