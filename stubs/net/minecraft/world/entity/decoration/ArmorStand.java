// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ArmorStand (plain host stand-in, not the real class).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    @Override public boolean m_142066_() { return false; }
}
