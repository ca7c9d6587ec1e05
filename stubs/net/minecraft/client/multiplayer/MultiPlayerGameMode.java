// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (plain host stand-in, not the real class).
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean hasExperience = true;

    /** Whether the local game mode shows the experience bar. */
    public boolean m_105205_() { return hasExperience; }

    public void handleInventoryButtonClick(int containerId, int buttonId) { }
}
