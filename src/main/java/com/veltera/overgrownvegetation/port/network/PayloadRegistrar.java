package com.veltera.overgrownvegetation.port.network;

/**
 * Registers payload types for one protocol version on {@link OvChannel}. Handed out by
 * {@link RegisterPayloadHandlersEvent#registrar(String)}.
 */
public final class PayloadRegistrar {

    /**
     * The version joins the channel's protocol version at once, so a registrar made after the
     * channel was built throws here.
     */
    public PayloadRegistrar(String version) {
        OvChannel.addVersion(version);
    }

    /** server → client の payload。クライアント側で処理される。 */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler) {
        OvChannel.register(type, codec, handler, OvChannel.Flow.TO_CLIENT);
        return this;
    }

    /** client → server の payload。サーバ側で処理される。 */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler) {
        OvChannel.register(type, codec, handler, OvChannel.Flow.TO_SERVER);
        return this;
    }
}
