// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.NeutralMob (plain host stand-in, not the real class).
package net.minecraft.world.entity;

public interface NeutralMob {
}
