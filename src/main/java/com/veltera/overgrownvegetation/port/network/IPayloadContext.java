package com.veltera.overgrownvegetation.port.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * payload ハンドラに渡される文脈。
 */
public interface IPayloadContext {

    /** 受信側から見たプレイヤ。 */
    Player player();

    /** 作業を依頼する。 */
    CompletableFuture<Void> enqueueWork(Runnable action);

    /** 送信元へ payload を返す。 */
    void reply(CustomPacketPayload payload);

    /** Closes the underlying connection. */
    void disconnect(Component reason);
}
