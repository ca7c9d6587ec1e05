package com.veltera.overgrownvegetation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.client.ClientEarthquake;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** A payload registered through the port registrar and sent through PacketDistributor reaches its handler. */
class PayloadTest {

    @Test
    void anEarthquakeShakeReachesTheClientHandler() throws Exception {
        TestServer.output();
        ClientEarthquake.clear();
        PacketDistributor.sendToAllPlayers(new EarthquakeShakePayload(10.0, 64.0, 10.0, 0, 20, 40, 20, 0.8F, 16));
        assertTrue(ClientEarthquake.isActive(), "the shake started");
        // A shake of no intensity stops instead of starting.
        PacketDistributor.sendToAllPlayers(new EarthquakeShakePayload(10.0, 64.0, 10.0, 0, 20, 40, 20, 0.0F, 16));
        assertFalse(ClientEarthquake.isActive());
    }
}
