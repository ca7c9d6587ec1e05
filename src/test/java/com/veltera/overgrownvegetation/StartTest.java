package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the mod loads on the console server, answers console commands and stops on "stop". */
class StartTest {

    @Test
    void consoleCommandsAnswerAndStopEndsTheServer() throws Exception {
        String out = TestServer.output();
        assertTrue(out.contains("[host] done"), out);
        assertFalse(out.contains("Unknown or incomplete command"), out);
        assertTrue(out.contains("commands.overgrown_vegetation.design.reloaded"), "ov design reload answers");
        assertTrue(out.contains("commands.overgrown_vegetation.phase.status"), "ov phase answers");
        assertTrue(out.contains("[host] stopped"), out);
    }
}
