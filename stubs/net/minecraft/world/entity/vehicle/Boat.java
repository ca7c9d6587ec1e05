// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.Boat (plain host stand-in, not the real class).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    @Override protected boolean m_7310_(Entity passenger) { return getPassengers().size() < 2; }
}
