// Stand-in for Minecraft 1.20.1's net.minecraft.server.Main with Forge's mod loading: the host's part of a dedicated server start.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts a console server the way Forge's dedicated server does, with the stand-in doing the game's work: finds the mod
 * through META-INF/mods.toml, constructs it, registers its event subscribers, posts the registry, config and setup
 * events, makes a flat overworld in memory, ticks it at 20 ticks a second and runs console lines as commands until
 * {@code stop} or the end of input. Arguments: the run folder (default {@code run}).
 */
public final class Main {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private Main() {}

    /** One class of the mod that carries @Mod or @Mod.EventBusSubscriber, read from its class file. */
    private static final class Scanned {
        String name;
        String modId;
        boolean subscriber;
        String bus = "FORGE";
        List<String> dists = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(runDir.resolve("config"));
        System.setProperty("user.dir", runDir.toString());

        // The mod: its id from mods.toml, its classes from the same place on the class path.
        URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        String modId = modIdOf(toml);
        List<Scanned> scanned = scan(toml);
        Scanned modClass = scanned.stream().filter(s -> modId.equals(s.modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
        System.out.println("[host] loading mod " + modId + " (" + modClass.name + ")");

        // Construction, then the @Mod.EventBusSubscriber classes of the dedicated server side.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        IEventBus modBus = context.getModEventBus();
        Class.forName(modClass.name).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        for (Scanned s : scanned) {
            if (!s.subscriber || (!s.dists.isEmpty() && !s.dists.contains(Dist.DEDICATED_SERVER.name()))) continue;
            Class<?> cls = Class.forName(s.name);
            if ("MOD".equals(s.bus)) modBus.register(cls);
            else MinecraftForge.EVENT_BUS.register(cls);
        }

        // Registries: blocks, then items, then the others, each through its RegisterEvent.
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));

        // Configs (COMMON under the run folder's config/), then common setup and its enqueued work.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, runDir.resolve("config"), modBus);
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();

        // The server with a flat overworld: stone, dirt and grass on top.
        MinecraftServer server = new MinecraftServer(runDir.resolve("world"));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, runDir.resolve("world").resolve("serverconfig"), modBus);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Holder<Biome> plains = ((MappedRegistry<Biome>) BuiltInRegistries.registry(Registries.BIOME)).getHolder(Biomes.PLAINS)
                .map(h -> (Holder<Biome>) h)
                .orElseGet(() -> ((MappedRegistry<Biome>) BuiltInRegistries.registry(Registries.BIOME)).register(Biomes.PLAINS, new Biome(0.8F, 0.4F)));
        DimensionType overworldType = new DimensionType(java.util.OptionalLong.empty(), true, false, false, true, -64, 384, 384, 1.0, 0.0F);
        FlatLevelSource flat = new FlatLevelSource(new BiomeSource(plains), List.of(Blocks.BEDROCK.defaultBlockState(),
                Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
        ServerLevel overworld = new ServerLevel(server, new PrimaryLevelData(), Level.OVERWORLD, overworldType, flat, 0L);
        server.addLevel(overworld);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerStarting(server);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        ServerLifecycleHooks.handleServerStarted(server);
        System.out.println("[host] done: type a command (e.g. ov phase), or stop");

        // The console: lines go to the server thread, which runs them between ticks.
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("[host] console closed: " + e);
            }
            lines.add("stop");
        }, "console");
        console.setDaemon(true);
        console.start();

        long next = System.nanoTime();
        while (server.isRunning()) {
            for (String line; (line = lines.poll()) != null; ) {
                String command = line.trim();
                if (command.startsWith("/")) command = command.substring(1);
                if (command.isEmpty()) continue;
                if (command.equals("stop")) {
                    server.halt(false);
                    break;
                }
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            }
            if (!server.isRunning()) break;
            long end = next + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < end);
            next = end;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }

        System.out.println("[host] stopping after " + server.getTickCount() + " ticks");
        ServerLifecycleHooks.handleServerStopping(server);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        ServerLifecycleHooks.handleServerStopped(server);
        System.out.println("[host] stopped");
    }

    /** Forge registers blocks first and items second; the rest follow in the order they were made. */
    private static int rank(Registry<?> registry) {
        ResourceKey<?> key = registry.key();
        if (key.equals(Registries.BLOCK)) return 0;
        if (key.equals(Registries.ITEM)) return 1;
        return 2;
    }

    private static String modIdOf(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            return m.group(1);
        }
    }

    /** Reads the annotations of every class file beside mods.toml (a folder or a jar) without loading the classes. */
    private static List<Scanned> scan(URL toml) throws Exception {
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - "META-INF/mods.toml".length());
        FileSystem jar = null;
        Path root;
        if (rootUrl.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(URI.create(rootUrl.substring(0, rootUrl.indexOf("!/"))), Map.of());
            root = jar.getPath("/");
        } else {
            root = Paths.get(URI.create(rootUrl));
        }
        List<Scanned> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                Scanned s = read(Files.readAllBytes(file));
                if (s != null) found.add(s);
            }
        } finally {
            if (jar != null) jar.close();
        }
        Collections.sort(found, (a, b) -> a.name.compareTo(b.name));
        return found;
    }

    private static Scanned read(byte[] bytes) {
        Scanned s = new Scanned();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                s.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) s.modId = (String) value;
                        }
                    };
                }
                if (!SUBSCRIBER_DESC.equals(descriptor)) return null;
                s.subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String name, String descriptor, String value) {
                        if ("bus".equals(name)) s.bus = value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String d, String value) {
                                if ("value".equals(name)) s.dists.add(value);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return s.subscriber || s.modId != null ? s : null;
    }
}
