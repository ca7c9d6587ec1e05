// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractHurtingProjectile (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies straight, speeding up by its power each tick, without gravity. */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double xPower, yPower, zPower;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Vec3 dir, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        double len = dir.length();
        if (len != 0.0) { xPower = dir.x / len * 0.1; yPower = dir.y / len * 0.1; zPower = dir.z / len * 0.1; }
    }
    /**
     * Unlike Minecraft, whose tick also looks for hits and calls onHit, this stub's tick only
     * moves the projectile.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        float inertia = isInWater() ? 0.8F : 0.95F;
        setDeltaMovement(v.add(xPower, yPower, zPower).scale(inertia));
    }
}
