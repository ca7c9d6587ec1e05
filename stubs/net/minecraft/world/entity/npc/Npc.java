// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Npc (plain host stand-in, not the real class).
package net.minecraft.world.entity.npc;

public interface Npc { }
