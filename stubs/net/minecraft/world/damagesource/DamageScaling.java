// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageScaling (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

public enum DamageScaling { NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS }
