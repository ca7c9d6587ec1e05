// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raider (plain host stand-in, not the real class).
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public abstract class Raider extends Monster {
    private Raid raid;
    protected Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
    public Raid getCurrentRaid() { return raid; }
}
