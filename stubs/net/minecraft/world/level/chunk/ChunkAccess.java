// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess (plain host stand-in, not the real class).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16-wide column of sections with its block entities. */
public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private volatile boolean unsaved;
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new HashMap<>();
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> structuresRefences = new HashMap<>();
    private final Map<Integer, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    public ChunkPos m_7697_() { return getPos(); }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection[] m_7103_() { return getSections(); }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public LevelChunkSection m_183278_(int index) { return getSection(index); }

    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }
    @Override public int m_141928_() { return getHeight(); }
    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }
    @Override public int m_141937_() { return getMinBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }
    @Override public BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getFluidState(pos.getX(), pos.getY(), pos.getZ()); }
    @Override public FluidState m_6425_(BlockPos pos) { return getFluidState(pos); }
    public FluidState getFluidState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
        return sections[getSectionIndex(y)].getFluidState(x & 15, y & 15, z & 15);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return getBlockEntity(pos); }


    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    /** The y of the highest block in the column that the heightmap type counts (min build height - 1 if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        x &= 15; z &= 15;
        // The sections are scanned on every call. The game reads a stored heightmap of that type,
        // which its block writes keep up to date.
        for (int i = sections.length - 1; i >= 0; i--) {
            LevelChunkSection s = sections[i];
            if (s.hasOnlyAir()) continue;
            int base = getSectionYFromSectionIndex(i) << 4;
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(s.getBlockState(x, y, z))) return base + y;
            }
        }
        return getMinBuildHeight() - 1;
    }
    public int m_5885_(Heightmap.Types type, int x, int z) { return getHeight(type, x, z); }

    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.world.level.levelgen.structure.Structure s) { return structureStarts.get(s); }
    public net.minecraft.world.level.levelgen.structure.StructureStart m_213652_(net.minecraft.world.level.levelgen.structure.Structure s) { return getStartForStructure(s); }
    /**
     * Storing starts or references here leaves the unsaved flag alone. The game's setters for
     * starts and references also mark the chunk unsaved.
     */
    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure s, net.minecraft.world.level.levelgen.structure.StructureStart start) { structureStarts.put(s, start); }
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(structureStarts); }
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_() { return getAllStarts(); }
    public void setAllStarts(Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> starts) { structureStarts.clear(); structureStarts.putAll(starts); }
    public void m_8040_(Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> starts) { setAllStarts(starts); }
    public void m_213792_(net.minecraft.world.level.levelgen.structure.Structure s, net.minecraft.world.level.levelgen.structure.StructureStart start) { setStartForStructure(s, start); }
    public void addReferenceForStructure(net.minecraft.world.level.levelgen.structure.Structure s, long ref) { structuresRefences.computeIfAbsent(s, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(ref); }
    public void m_213843_(net.minecraft.world.level.levelgen.structure.Structure s, long ref) { addReferenceForStructure(s, ref); }
    public void setAllReferences(Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> refs) { structuresRefences.clear(); structuresRefences.putAll(refs); }
    public void m_62737_(Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> refs) { setAllReferences(refs); }
    /**
     * The live map is returned, so callers can change it. The game wraps it in an unmodifiable
     * view.
     */
    public Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() { return structuresRefences; }
    public Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> m_62769_() { return getAllReferences(); }

    private static int quartKey(int qx, int qy, int qz) { return (qy << 8) | ((qz & 3) << 2) | (qx & 3); }

    /** The biome at quarter-block coordinates: the one filled in for the chunk, else the level's. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int qx, int qy, int qz) {
        // The game clamps qy to the chunk's height and reads the section's own biome container,
        // which always holds a biome. Here qy is not clamped, and a cell that fillBiomesFromNoise
        // never set falls back to the level's chunk source (for a LevelChunk) or to plains.
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> b = biomes.get(quartKey(qx, qy, qz));
        if (b != null) return b;
        return this instanceof LevelChunk lc ? lc.level.getChunkSource().biomeAt(new BlockPos(qx << 2, qy << 2, qz << 2)) : net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.PLAINS);
    }
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203495_(int qx, int qy, int qz) { return getNoiseBiome(qx, qy, qz); }

    /** Sets the biome of every quarter cell of the chunk from the resolver. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        int qx0 = chunkPos.getMinBlockX() >> 2, qz0 = chunkPos.getMinBlockZ() >> 2;
        for (int qy = getMinBuildHeight() >> 2; qy < getMaxBuildHeight() >> 2; qy++)
            for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++)
                biomes.put(quartKey(qx0 + dx, qy, qz0 + dz), resolver.getNoiseBiome(qx0 + dx, qy, qz0 + dz, sampler));
    }
    public void m_183442_(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) { fillBiomesFromNoise(resolver, sampler); }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public void m_8092_(boolean unsaved) { setUnsaved(unsaved); }
    public boolean isUnsaved() { return unsaved; }
}
