package com.veltera.overgrownvegetation.client.atmosphere.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The standalone writer writes a clip shorter than its fade. */
class BubbleWaterSynthTest {

    @Test
    void aClipShorterThanTheFadeIsWritten(@TempDir Path dir) throws Exception {
        Path wav = dir.resolve("short.wav");
        BubbleWaterSynth.main(new String[] {wav.toString(), "1.0", "0.2"});
        // A 44-byte header and 0.2 s of mono 16-bit samples.
        assertEquals(44 + (int) (0.2 * BubbleWaterSynth.SAMPLE_RATE) * 2, Files.size(wav));
    }
}
