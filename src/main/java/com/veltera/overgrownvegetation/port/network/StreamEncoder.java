package com.veltera.overgrownvegetation.port.network;

/**
 * Function to encode data to write it to a network connection.
 *
 * @param <O> The type of data written to, such as a {@link net.minecraft.network.FriendlyByteBuf}.
 * @param <T> The type of the data being encoded.
 */
@FunctionalInterface
public interface StreamEncoder<O, T> {
   /**
    * Encodes {@code object} onto the connection {@code output}.
    *
    * @param output The connection being written to.
    * @param object The object being encoded.
    */
   void encode(O output, T object);
}
