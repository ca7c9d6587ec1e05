package com.veltera.overgrownvegetation.port.network;

/**
 * Function to encode a member of {@code object} to write it to a network connection.
 *
 * @param <O> The type of data written to, such as a {@link net.minecraft.network.FriendlyByteBuf}.
 * @param <T> The type of the object being encoded.
 */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
   /**
    * Encodes a member of {@code object} onto the connection {@code output}.
    *
    * @param object The object being encoded.
    * @param output The connection being written to.
    */
   void encode(T object, O output);
}
