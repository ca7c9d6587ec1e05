// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.piglin.PiglinAi (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.player.Player;

public class PiglinAi {
    /** Angers the piglins near the player who opened or broke a guarded block (the stand-in's piglins have no anger). */
    public static void angerNearbyPiglins(Player player, boolean requireLineOfSight) { }
    public static void m_34873_(Player player, boolean requireLineOfSight) { angerNearbyPiglins(player, requireLineOfSight); }
}
