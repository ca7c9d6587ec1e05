// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FogType (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
