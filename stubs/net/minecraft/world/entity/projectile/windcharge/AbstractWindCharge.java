// Stand-in for Minecraft 1.21's net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's wind burst on impact, this stub handles no hits.
 */
public abstract class AbstractWindCharge extends AbstractHurtingProjectile {
    public AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) { super(type, level); }
    public AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, double x, double y, double z, Vec3 dir, Level level) { super(type, x, y, z, dir, level); }
}
