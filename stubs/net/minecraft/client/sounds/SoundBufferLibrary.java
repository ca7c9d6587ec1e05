// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundBufferLibrary (plain host stand-in, not the real class).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.OggAudioStream;
import com.mojang.blaze3d.audio.SoundBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Loads sound files from the resources, keeping fully-read ones. */
public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;
    private final Map<ResourceLocation, CompletableFuture<SoundBuffer>> cache = new HashMap<>();

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    public CompletableFuture<SoundBuffer> m_120202_(ResourceLocation location) {
        // Loading runs on the common fork-join pool rather than on Minecraft's background
        // executor.
        return cache.computeIfAbsent(location, l -> CompletableFuture.supplyAsync(() -> {
            try (AudioStream stream = open(l)) {
                ByteBuffer data = stream.m_7118_(Integer.MAX_VALUE);
                return new SoundBuffer(data == null ? ByteBuffer.allocate(0) : data, stream.m_6206_());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }));
    }
    public CompletableFuture<SoundBuffer> getCompleteBuffer(ResourceLocation location) { return m_120202_(location); }

    public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
        // The looping flag is ignored, so the stream plays once, whereas Minecraft wraps a looping
        // request in a stream that restarts at its end.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return open(location);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    private AudioStream open(ResourceLocation location) throws IOException {
        InputStream in = resourceManager.getResourceOrThrow(location).open();
        return new OggAudioStream(in);
    }

    public void m_120201_() {
        cache.values().forEach(future -> future.thenAccept(SoundBuffer::m_83801_));
        cache.clear();
    }
    public void clear() { m_120201_(); }
}
