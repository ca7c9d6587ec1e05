package com.veltera.overgrownvegetation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.client.ClientEarthquake;
import com.veltera.overgrownvegetation.port.network.OvChannel;

import net.minecraft.core.RegistryAccess;

import org.junit.jupiter.api.Test;

/** A payload written and read back through the port channel, handed to the client's handler as a client receives it, acts there. */
class PayloadTest {

    @Test
    void anEarthquakeShakeReachesTheClientHandler() throws Exception {
        RegistryAccess access = TestServer.overworld().registryAccess();
        ClientEarthquake.clear();
        ClientEarthquake.onPayload(OvChannel.loopback(new EarthquakeShakePayload(10.0, 64.0, 10.0, 0, 20, 40, 20, 0.8F, 16), access));
        assertTrue(ClientEarthquake.isActive(), "the shake started");
        // A shake of no intensity stops instead of starting.
        ClientEarthquake.onPayload(OvChannel.loopback(new EarthquakeShakePayload(10.0, 64.0, 10.0, 0, 20, 40, 20, 0.0F, 16), access));
        assertFalse(ClientEarthquake.isActive());
    }
}
