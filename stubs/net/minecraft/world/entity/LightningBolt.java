// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
}
