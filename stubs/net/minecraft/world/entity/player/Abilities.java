// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities (plain host stand-in, not the real class).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
}
