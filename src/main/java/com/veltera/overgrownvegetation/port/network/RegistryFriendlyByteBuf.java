/*
 * FriendlyByteBuf that holds a supplier for a RegistryAccess and asks it afresh on every
 * registryAccess() call.
 */
package com.veltera.overgrownvegetation.port.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;

/**
 * {@link FriendlyByteBuf} that knows the {@link RegistryAccess} it was created against.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The supplier is not evaluated in the constructor.
     */
    private final java.util.function.Supplier<RegistryAccess> registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf buffer, java.util.function.Supplier<RegistryAccess> registryAccess) {
        super(buffer);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess.get();
    }
}
