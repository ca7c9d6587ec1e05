// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownTrident (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
}
