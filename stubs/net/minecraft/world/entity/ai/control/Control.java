// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.Control (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

public interface Control { }
