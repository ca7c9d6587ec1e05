/*
 * Captures standard error while a voice is played from the server side and expects nothing
 * written. A client handler run on a server would show up as printed output, so empty output means
 * the payload stayed off client code.
 */
package com.veltera.overgrownvegetation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.voice.CrushedVoice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

/** On the console server a clientbound payload reaches no client handler: a voice sent from the server logs nothing. */
class ClientboundPayloadOnServerTest {

    @Test
    void aVoiceSentFromTheServerRunsNoClientCode() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos at = level.getSharedSpawnPos();
        // The real stream is kept so the finally block can put it back.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Autoflush is on, so every write lands in the buffer before the check reads it.
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            CrushedVoice.play(level, at.getX(), at.getY(), at.getZ(), SoundEvents.BLAZE_HURT, SoundSource.HOSTILE,
                    1.0F, 0.92F, CrushedVoice.CRUSHED, false);
        } finally {
            // Restoring in finally keeps a thrown play call from leaving stderr redirected for
            // later tests.
            System.setErr(err);
        }
        // Any byte written during the play call, even a blank line, fails this check.
        assertEquals("", logged.toString(StandardCharsets.UTF_8));
    }
}
