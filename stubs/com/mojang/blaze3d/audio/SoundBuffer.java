// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.SoundBuffer (plain host stand-in, not the real class).
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Decoded samples ready to play. */
public class SoundBuffer {
    private ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** Lets go of the samples. */
    public void m_83801_() { data = null; }
}
