package com.veltera.overgrownvegetation.port.network;

/**
 * Function to decode data from a network connection.
 *
 * @param <I> The type of data being read from, such as a {@link net.minecraft.network.FriendlyByteBuf}.
 * @param <T> The type of the decoded data.
 */
@FunctionalInterface
public interface StreamDecoder<I, T> {
   /**
    * Decodes data from the connection {@code input}.
    *
    * @param input The connection being read from.
    * @return The decoded object.
    */
   T decode(I input);
}
