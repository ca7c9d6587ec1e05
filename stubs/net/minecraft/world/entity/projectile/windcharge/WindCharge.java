// Stand-in for Minecraft 1.21's net.minecraft.world.entity.projectile.windcharge.WindCharge (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WindCharge extends AbstractWindCharge {
    public WindCharge(EntityType<? extends WindCharge> type, Level level) { super(type, level); }
    public WindCharge(Level level, double x, double y, double z, Vec3 dir) { super(EntityType.WIND_CHARGE, x, y, z, dir, level); }
}
