/*
 * A single callback that takes a decoded payload and its receive context.
 */
package com.veltera.overgrownvegetation.port.network;

/**
 * 1 種類の payload を処理するハンドラ。
 */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {

    void handle(T payload, IPayloadContext context);
}
