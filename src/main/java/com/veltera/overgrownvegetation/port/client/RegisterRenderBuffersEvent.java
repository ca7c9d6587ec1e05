package com.veltera.overgrownvegetation.port.client;

import java.util.function.Consumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod-bus event through which render types ask for a buffer of their own in the client's main
 * buffer source. Whoever posts it decides what a registration does, through {@code sink}.
 */
public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {

    private final Consumer<RenderType> sink;

    public RegisterRenderBuffersEvent(Consumer<RenderType> sink) {
        this.sink = sink;
    }

    /** {@code renderType} 専用のバッファを登録する。 */
    public void registerRenderBuffer(RenderType renderType) {
        sink.accept(renderType);
    }
}
