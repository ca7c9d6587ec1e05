// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistrationInfo (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

/** How an entry was registered. */
public record RegistrationInfo(java.util.Optional<String> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(java.util.Optional.empty(), Lifecycle.stable());
}
