// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Arrow (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { super(EntityType.ARROW, x, y, z, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.ARROW, shooter, level); }
    /** 1.21 form: the picked-up stack and the weapon it was shot from. */
    public Arrow(Level level, double x, double y, double z, ItemStack pickup, ItemStack weapon) { this(level, x, y, z); setPickupItemStack(pickup); setWeaponItem(weapon); }
    public Arrow(Level level, LivingEntity shooter, ItemStack pickup, ItemStack weapon) { this(level, shooter); setPickupItemStack(pickup); setWeaponItem(weapon); }
}
