// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An arrow: flies under gravity with drag; what it hits is left to the level's own checks. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private ItemStack pickupItem = ItemStack.EMPTY;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }
    private ItemStack weapon;
    private boolean critArrow;
    public double getBaseDamage() { return baseDamage; }
    /** 1.21: the weapon the arrow was shot from (null when unknown). */
    public ItemStack getWeaponItem() { return weapon; }
    protected void setWeaponItem(ItemStack s) { weapon = s == null ? null : s.copy(); }
    public boolean isCritArrow() { return critArrow; }
    public ItemStack getPickupItemStackOrigin() { return pickupItem; }
    protected void setPickupItemStack(ItemStack s) { pickupItem = s.copy(); }
    @Override public void m_8119_() {
        super.m_8119_();
        if (inGround) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        float drag = isInWater() ? 0.6F : 0.99F;
        setDeltaMovement(v.scale(drag).add(0.0, isNoGravity() ? 0.0 : -0.05, 0.0));
    }
}
