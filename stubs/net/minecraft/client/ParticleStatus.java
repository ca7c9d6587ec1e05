// Stand-in for Minecraft 1.20.1's net.minecraft.client.ParticleStatus (plain host stand-in, not the real class).
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
