// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.EnderMan (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    /**
     * Plain field here; Minecraft keeps this in synced entity data.
     */
    private net.minecraft.world.level.block.state.BlockState carried;
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }
    public net.minecraft.world.level.block.state.BlockState getCarriedBlock() { return carried; }
    public void setCarriedBlock(net.minecraft.world.level.block.state.BlockState state) { carried = state; }
}
