// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.LidBlockEntity (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
    float getOpenNess(float partialTicks);
}
