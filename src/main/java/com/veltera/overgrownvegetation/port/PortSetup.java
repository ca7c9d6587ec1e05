/*
 * Installs the port adaptation layer at mod construction by calling each subsystem's init, then
 * defers network work to common setup. Inside the enqueued task RegisterPayloadHandlersEvent is
 * posted first, so listeners such as the self-test's Ping handler register their payloads, and
 * only then is OvChannel built from them.
 */
package com.veltera.overgrownvegetation.port;

import com.veltera.overgrownvegetation.port.attachment.AttachmentEvents;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;
import com.veltera.overgrownvegetation.port.dev.AutoQuit;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.port.event.tick.TickBridge;
import com.veltera.overgrownvegetation.port.network.OvChannel;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Port-framework setup: wires the adaptation layer onto the event buses, and during common
 * setup posts payload-handler registration and builds the network channel.
 */
public final class PortSetup {
    public static void init(IEventBus modBus) {
        AttachmentEvents.init(modBus);
        TickBridge.init();
        OvChannel.init();
        OvCaps.init(modBus);
        OvEntityType.init();
        PortAttributes.init(modBus);
        PortSelfTest.init(modBus);
        // The auto-quit helper is installed only in the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) AutoQuit.init();
        // enqueueWork runs the task later on the main thread, after every mod-bus listener added
        // during init is already in place.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            modBus.post(new RegisterPayloadHandlersEvent());
            OvChannel.build();
        }));
    }

    private PortSetup() {}
}
