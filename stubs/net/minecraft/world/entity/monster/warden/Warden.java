// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.warden.Warden (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }
}
