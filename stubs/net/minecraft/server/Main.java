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
import java.util.HashMap;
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
import net.minecraft.server.launch.TransformingClassLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts a console server the way Forge's dedicated server does, with the stand-in doing the game's work: finds the mod
 * through META-INF/mods.toml, constructs it, registers its event subscribers, posts the registry, config and setup
 * events, makes a flat overworld and Nether in memory, ticks them at 20 ticks a second and runs console lines as commands until
 * {@code stop} or the end of input. Arguments: the run folder (default {@code run}).
 */
public final class Main {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";

    private Main() {}

    /** A class of the mod that carries @Mod, read from its class file. */
    private static final class Scanned {
        String name;
        String modId;
    }

    public static void main(String[] args) throws Exception {
        // As Forge's launcher: the game and the mod run in a loader that applies their mixins (the server side's).
        if (!(Main.class.getClassLoader() instanceof TransformingClassLoader)) {
            TransformingClassLoader.launch(Main.class.getName(), args);
            return;
        }
        Path runDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(runDir.resolve("config"));
        System.setProperty("user.dir", runDir.toString());

        // The mod: its id from mods.toml, its classes from the same place on the class path.
        URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        String modId = modIdOf(toml);
        Path root = rootOf(toml);
        Scanned modClass = scan(root).stream().filter(s -> modId.equals(s.modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
        System.out.println("[host] loading mod " + modId + " (" + modClass.name + ")");

        // Construction, then the @Mod.EventBusSubscriber classes of the dedicated server side, and Forge's own registers.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        IEventBus modBus = context.getModEventBus();
        Class.forName(modClass.name).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        AutomaticEventSubscriber.inject(modId, root, Main.class.getClassLoader());
        ForgeMod.register(modBus);
        BuiltInRegistries.registry(ForgeRegistries.Keys.FLUID_TYPES);

        // Registries: blocks, then items, then the others, each through its RegisterEvent.
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));
        // Then the default attributes of the living entity types, their modifications, and the capability types.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(created));
        created.forEach(DefaultAttributes::put);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new HashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (DefaultAttributes.hasSupplier(type)) {
                @SuppressWarnings("unchecked") EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
                builders.put(living, new AttributeSupplier.Builder(DefaultAttributes.getSupplier(type)));
            }
        }
        modBus.post(new EntityAttributeModificationEvent(builders));
        builders.forEach((type, builder) -> DefaultAttributes.put(type, builder.build()));
        modBus.post(new RegisterCapabilitiesEvent());

        // Configs (COMMON under the run folder's config/), then common setup and its enqueued work.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, runDir.resolve("config"), modBus);
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        net.minecraft.resources.RegistryDataLoader.load(root); // the data-driven registries from the mod's data files
        net.minecraft.tags.TagLoader.load(root); // the mod's tags, bound to the registries

        // The server with a flat overworld: stone, dirt and grass on top.
        MinecraftServer server = new MinecraftServer(runDir.resolve("world"));
        server.getRecipeManager().load(root);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, runDir.resolve("world").resolve("serverconfig"), modBus);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Holder<Biome> plains = ((MappedRegistry<Biome>) BuiltInRegistries.registry(Registries.BIOME)).getHolder(Biomes.PLAINS)
                .map(h -> (Holder<Biome>) h)
                .orElseGet(() -> ((MappedRegistry<Biome>) BuiltInRegistries.registry(Registries.BIOME)).register(Biomes.PLAINS, new Biome(0.8F, 0.4F)));
        DimensionType overworldType = new DimensionType(java.util.OptionalLong.empty(), true, false, false, true, -64, 384, 384, 1.0, 0.0F);
        FlatLevelSource flat = new FlatLevelSource(new BiomeSource(plains), List.of(Blocks.BEDROCK.defaultBlockState(),
                Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()));
        PrimaryLevelData levelData = new PrimaryLevelData();
        ServerLevel overworld = new ServerLevel(server, levelData, Level.OVERWORLD, overworldType, flat, 0L);
        server.addLevel(overworld);
        // The Nether beside it (sharing the overworld's level data, as the host's other dimensions do): netherrack on bedrock.
        MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) BuiltInRegistries.registry(Registries.BIOME);
        Holder<Biome> wastes = biomes.getHolder(Biomes.NETHER_WASTES).map(h -> (Holder<Biome>) h)
                .orElseGet(() -> biomes.register(Biomes.NETHER_WASTES, new Biome(2.0F, 0.0F)));
        DimensionType netherType = new DimensionType(java.util.OptionalLong.of(18000L), false, true, true, false, 0, 256, 128, 8.0, 0.1F);
        server.addLevel(new ServerLevel(server, levelData, Level.NETHER, netherType, new FlatLevelSource(new BiomeSource(wastes), List.of(
                Blocks.BEDROCK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState(),
                Blocks.NETHERRACK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState())), 0L));
        server.prepareLevels();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerStarting(server);
        for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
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
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
        System.out.println("[host] stopped");
    }

    /**
     * Blocks first and items second, as Forge does; attributes next, since the mod's effects read its attribute
     * holders while they are registered; the rest in the order they were made.
     */
    private static int rank(Registry<?> registry) {
        ResourceKey<?> key = registry.key();
        if (key.equals(Registries.BLOCK)) return 0;
        if (key.equals(Registries.ITEM)) return 1;
        if (key.equals(Registries.ATTRIBUTE)) return 2;
        return 3;
    }

    private static String modIdOf(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            return m.group(1);
        }
    }

    /** The folder or jar that holds mods.toml (and the mod's classes). */
    private static Path rootOf(URL toml) throws Exception {
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - "META-INF/mods.toml".length());
        if (rootUrl.startsWith("jar:")) return Paths.get(URI.create(rootUrl.substring("jar:".length(), rootUrl.indexOf("!/"))));
        return Paths.get(URI.create(rootUrl));
    }

    /** Reads the @Mod annotations of the class files under root (a folder or a jar) without loading the classes. */
    private static List<Scanned> scan(Path root) throws Exception {
        FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of());
        Path top = jar == null ? root : jar.getPath("/");
        List<Scanned> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(top)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                Scanned s = read(Files.readAllBytes(file));
                if (s != null) found.add(s);
            }
        } finally {
            if (jar != null) jar.close();
        }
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
                if (!MOD_DESC.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) s.modId = (String) value;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return s.modId != null ? s : null;
    }
}
