package com.veltera.overgrownvegetation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Test helper: runs the start (the console server) once per test run with a few console lines, keeping what it printed and its overworld. */
public final class TestServer {
    public static final String INPUT = "ov design reload\nov phase\nov perf spore\nov difficulty\nov forest\nov corruption\nov experimental\nov smallraid status\nov nest list\nstop\n";
    private static String output;
    private static MinecraftServer server;

    private TestServer() {}

    public static synchronized String output() throws Exception {
        if (output == null) {
            MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> server = e.getServer());
            InputStream in = System.in;
            PrintStream out = System.out;
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            System.setIn(new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            try {
                Main.main(new String[] {Files.createTempDirectory("ov-run").toString()});
            } finally {
                System.setIn(in);
                System.setOut(out);
            }
            output = captured.toString(StandardCharsets.UTF_8);
            out.print(output);
        }
        return output;
    }

    /** The overworld of the run, kept in memory after the server stopped. */
    public static ServerLevel overworld() throws Exception {
        output();
        return server.overworld();
    }

    /** A server on the world folder with one overworld like the run's, past the about-to-start hooks (which read saved data). */
    public static MinecraftServer onFolder(Path world) throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        server.addLevel(new ServerLevel(server, new PrimaryLevelData(), Level.OVERWORLD, overworld().dimensionType(), null, 0L));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        return server;
    }
}
