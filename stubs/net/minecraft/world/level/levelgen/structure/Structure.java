// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure: where in a chunk it would start and what pieces it lays out. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** A structure as a data file writes it: its type's id under "type" beside the fields the type's codec reads. */
    public static final Codec<Structure> DIRECT_CODEC = BuiltInRegistries.<StructureType<?>>registry(Registries.STRUCTURE_TYPE).byNameCodec()
            .dispatch(Structure::type, StructureType::codec);

    /** A codec that makes the structure from its settings alone. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return StructureSettings.CODEC.xmap(factory, s -> s.settings);
    }

    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public HolderSet<Biome> m_226559_() { return biomes(); }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The settings of a structure: the biomes it may start in. */
    public record StructureSettings(HolderSet<Biome> biomes) {
        public static final MapCodec<StructureSettings> CODEC = RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes")
                .xmap(StructureSettings::new, StructureSettings::biomes);
    }

    /** What a structure's placement may look at. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    net.minecraft.util.RandomSource random, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                 RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                 ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    net.minecraft.util.RandomSource.create(seed ^ chunkPos.toLong()), seed, chunkPos, heightAccessor, validBiome);
        }
    }

    /** Where a structure starts and how its pieces are laid out. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}
}
