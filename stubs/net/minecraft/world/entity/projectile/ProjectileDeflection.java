// Stand-in for Minecraft 1.21's net.minecraft.world.entity.projectile.ProjectileDeflection (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** 1.21's deflection of a projectile that hit something. */
@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (p, hit, random) -> { };
    ProjectileDeflection REVERSE = (p, hit, random) -> {
        p.setDeltaMovement(p.getDeltaMovement().scale(-0.5));
        p.setYRot(p.getYRot() + 180.0F);
    };
    void deflect(Projectile projectile, Entity hit, net.minecraft.util.RandomSource random);
}
