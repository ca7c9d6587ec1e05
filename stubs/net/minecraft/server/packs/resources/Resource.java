// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (plain host stand-in, not the real class).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One resource file, opened on demand. */
public class Resource {
    private final String sourcePackId;
    private final IoSupplier streamSupplier;

    public Resource(String sourcePackId, IoSupplier streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException { return streamSupplier.get(); }
    public InputStream m_215507_() throws IOException { return open(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
    public BufferedReader m_215508_() throws IOException { return openAsReader(); }

    /** Opens the resource's stream. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
