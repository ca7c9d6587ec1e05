// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (plain host stand-in, not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;

/** The client's end of the connection to the server. */
public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final FeatureFlagSet enabledFeatures;

    public ClientPacketListener(RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
        this.registryAccess = registryAccess;
        this.enabledFeatures = enabledFeatures;
    }

    public FeatureFlagSet m_247016_() { return enabledFeatures; }

    public RegistryAccess m_105152_() { return registryAccess; }
    public RegistryAccess registryAccess() { return m_105152_(); }
}
