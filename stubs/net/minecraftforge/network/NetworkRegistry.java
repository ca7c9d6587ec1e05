// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkRegistry (plain host stand-in, not the real class).
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    public static class ChannelBuilder {
        private ResourceLocation channelName;
        private Supplier<String> networkProtocolVersion = () -> "";
        private Predicate<String> clientAcceptedVersions = v -> true;
        private Predicate<String> serverAcceptedVersions = v -> true;

        public static ChannelBuilder named(ResourceLocation channelName) {
            ChannelBuilder b = new ChannelBuilder();
            b.channelName = channelName;
            return b;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
            this.networkProtocolVersion = networkProtocolVersion;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
            this.clientAcceptedVersions = clientAcceptedVersions;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
            this.serverAcceptedVersions = serverAcceptedVersions;
            return this;
        }

        /** Makes the channel; both sides of the one process speak the same version, which must be accepted. */
        public SimpleChannel simpleChannel() {
            String version = networkProtocolVersion.get();
            // Building throws here when the channel's own version fails either predicate. Forge
            // does not test that at build time; it checks the accepted versions against the other
            // side's version while connecting.
            if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
                throw new IllegalStateException("channel " + channelName + " rejects its own version " + version);
            }
            SimpleChannel channel = new SimpleChannel(channelName, version);
            if (CHANNELS.putIfAbsent(channelName, channel) != null) {
                throw new IllegalArgumentException("Network channel " + channelName + " already registered.");
            }
            return channel;
        }
    }
}
