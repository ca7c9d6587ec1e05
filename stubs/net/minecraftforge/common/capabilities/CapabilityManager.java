// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityManager (plain host stand-in, not the real class).
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

    /** The capability for the token's type; every token of one type gives the same instance. */
    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) PROVIDERS.computeIfAbsent(type.getType(), Capability::new);
    }

    static void register(Class<?> type) {
        PROVIDERS.computeIfAbsent(type.getName(), Capability::new).markRegistered();
    }
}
