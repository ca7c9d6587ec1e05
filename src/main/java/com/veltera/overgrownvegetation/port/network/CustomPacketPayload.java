package com.veltera.overgrownvegetation.port.network;

import net.minecraft.resources.ResourceLocation;

/**
 * {@code CustomPacketPayload} のミラー。
 */
public interface CustomPacketPayload {

    /** この payload の種別。 */
    Type<? extends CustomPacketPayload> type();

    /** payload 種別 (識別子)。 */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
