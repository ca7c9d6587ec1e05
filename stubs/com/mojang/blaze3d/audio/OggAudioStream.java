// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.OggAudioStream (plain host stand-in, not the real class).
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;

/**
 * An Ogg Vorbis stream. No decoder is on the class path here (sound does nothing), so the stream
 * keeps the source open and yields no samples.
 */
public class OggAudioStream implements AudioStream {
    private final InputStream input;
    private final AudioFormat format = new AudioFormat(44100.0F, 16, 1, true, false);

    public OggAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public AudioFormat m_6206_() { return format; }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException { return null; }

    @Override
    public void close() throws IOException { input.close(); }
}
