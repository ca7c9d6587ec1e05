// Stand-in for Minecraft 1.20.1's net.minecraft.client.DeltaTracker (plain host stand-in, not the real class).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
