// Stand-in for Minecraft 1.20.1's net.minecraft.resources.RegistryDataLoader (plain host stand-in, not the real class).
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Registers the entries of a data pack's files, data/&lt;namespace&gt;/&lt;registry&gt;/&lt;path&gt;.json, into the
 * registries the server's registry access reads, as a server does from its data packs before it makes its levels.
 */
public final class RegistryDataLoader {
    /** The registries read from data, each with the codec of its entries, in the order they refer to one another. */
    private static final List<RegistryData<?>> REGISTRIES = List.of(
            new RegistryData<>(Registries.DAMAGE_TYPE, DamageType.CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC));

    private record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {}

    private RegistryDataLoader() {}

    /** Loads the data files of the pack at {@code pack} (a folder or a jar); a file that does not decode stops the start. */
    public static void load(Path pack) throws IOException {
        for (RegistryData<?> registry : REGISTRIES) load(pack, registry);
    }

    private static <T> void load(Path pack, RegistryData<T> registryData) throws IOException {
        MappedRegistry<T> registry = (MappedRegistry<T>) BuiltInRegistries.registry(registryData.key());
        for (Map.Entry<ResourceLocation, JsonElement> file : files(pack, registryData.key().location().getPath()).entrySet()) {
            ResourceLocation id = file.getKey();
            DataResult<T> value = registryData.codec().parse(JsonOps.INSTANCE, file.getValue());
            registry.register(ResourceKey.create(registryData.key(), id), value.result().orElseThrow(() -> new IllegalStateException(
                    "Failed to parse " + id + " of " + registryData.key().location() + ": " + value.errorMessage().orElse("?"))));
        }
    }

    /** The files data/&lt;namespace&gt;/&lt;folder&gt;/&lt;path&gt;.json of the pack at {@code pack} (a folder or a jar), by namespace:path, in order. */
    public static Map<ResourceLocation, JsonElement> files(Path pack, String folder) throws IOException {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        FileSystem jar = Files.isDirectory(pack) ? null : FileSystems.newFileSystem(pack);
        try {
            Path data = (jar == null ? pack : jar.getPath("/")).resolve("data");
            if (!Files.isDirectory(data)) return out;
            List<Path> namespaces;
            try (Stream<Path> dirs = Files.list(data)) {
                namespaces = dirs.filter(Files::isDirectory).sorted().toList();
            }
            for (Path namespace : namespaces) {
                Path dir = namespace.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(dir)) {
                    paths = walk.filter(p -> p.toString().endsWith(".json")).sorted().toList();
                }
                for (Path file : paths) {
                    String path = dir.relativize(file).toString().replace('\\', '/');
                    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        out.put(new ResourceLocation(namespace.getFileName().toString(), path.substring(0, path.length() - ".json".length())),
                                JsonParser.parseReader(in));
                    }
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return out;
    }
}
