// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownPotion (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's splash on impact, this stub handles no hits.
 */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    public ThrownPotion(Level level, double x, double y, double z) { super(EntityType.POTION, x, y, z, level); }
    @Override protected Item m_7881_() { return Items.SPLASH_POTION; }
    @Override protected float m_7139_() { return 0.05F; }
}
