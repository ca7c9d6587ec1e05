// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrowableProjectile (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies along its motion under gravity; hits are found by the subclass's checks (the stand-in moves it only). */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }
    protected float getGravity() { return m_7139_(); }
    protected float m_7139_() { return 0.03F; }
    @Override public void m_8119_() {
        super.m_8119_();
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        float drag = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(v.scale(drag).add(0.0, isNoGravity() ? 0.0 : -getGravity(), 0.0));
    }
}
